/*
 * Serves a JMS control bus. Each incoming text message is parsed as an XmlBeans document, sent by
 * its document type to exactly one handler, and answered on the request's reply-to destination
 * with the request's correlation id. Handlers find an already running Esper engine by URI and work
 * on its statements, deployments, dataflows, variables, event types and named windows, or they
 * call the shared service context's directory, publisher, simulation and audit services for
 * sessions, subscriptions and simulations. Most handlers return an XML response whose Status
 * element carries success, or a message and an error code. Five handlers instead build a binary
 * reply that starts with a version short and a success flag. XML replies over the configured size
 * are compressed and sent as bytes.
 */
package com.espertech.esperdds.controlbus;

import com.espertech.esper.client.EPException;
import com.espertech.esper.client.EPOnDemandPreparedQuery;
import com.espertech.esper.client.EPOnDemandQueryResult;
import com.espertech.esper.client.EPServiceProvider;
import com.espertech.esper.client.EPServiceProviderManager;
import com.espertech.esper.client.EPStatement;
import com.espertech.esper.client.EPStatementState;
import com.espertech.esper.client.EPStatementSyntaxException;
import com.espertech.esper.client.EventBean;
import com.espertech.esper.client.EventType;
import com.espertech.esper.client.SafeIterator;
import com.espertech.esper.client.annotation.Description;
import com.espertech.esper.client.annotation.Name;
import com.espertech.esper.client.dataflow.EPDataFlowDescriptor;
import com.espertech.esper.client.dataflow.EPDataFlowInstance;
import com.espertech.esper.client.dataflow.EPDataFlowInstantiationOptions;
import com.espertech.esper.client.dataflow.EPDataFlowState;
import com.espertech.esper.client.deploy.DeploymentActionException;
import com.espertech.esper.client.deploy.DeploymentException;
import com.espertech.esper.client.deploy.DeploymentInformation;
import com.espertech.esper.client.deploy.DeploymentInformationItem;
import com.espertech.esper.client.deploy.DeploymentItemException;
import com.espertech.esper.client.deploy.DeploymentOptions;
import com.espertech.esper.client.deploy.DeploymentResult;
import com.espertech.esper.client.deploy.DeploymentState;
import com.espertech.esper.client.deploy.Module;
import com.espertech.esper.client.deploy.ParseException;
import com.espertech.esper.client.soda.EPStatementObjectModel;
import com.espertech.esper.client.soda.Expression;
import com.espertech.esper.collection.Pair;
import com.espertech.esper.core.service.EPAdministratorSPI;
import com.espertech.esper.core.service.EPRuntimeSPI;
import com.espertech.esper.core.service.EPServiceProviderSPI;
import com.espertech.esper.core.service.EPStatementSPI;
import com.espertech.esper.epl.expression.ExprNode;
import com.espertech.esper.epl.named.NamedWindowProcessor;
import com.espertech.esper.epl.variable.VariableReader;
import com.espertech.esper.event.EventTypeMetadata;
import com.espertech.esper.event.EventTypeSPI;
import com.espertech.esper.servicexml.AddDeployment;
import com.espertech.esper.servicexml.AddDeploymentDocument;
import com.espertech.esper.servicexml.AddDeploymentResponse;
import com.espertech.esper.servicexml.AddDeploymentResponseDocument;
import com.espertech.esper.servicexml.AddSimulationDocument;
import com.espertech.esper.servicexml.AddSimulationResponse;
import com.espertech.esper.servicexml.AddSimulationResponseDocument;
import com.espertech.esper.servicexml.AddSubscriptionDocument;
import com.espertech.esper.servicexml.AddSubscriptionResponse;
import com.espertech.esper.servicexml.AddSubscriptionResponseDocument;
import com.espertech.esper.servicexml.AddSubscriptionResult;
import com.espertech.esper.servicexml.Audit;
import com.espertech.esper.servicexml.AuditEntry;
import com.espertech.esper.servicexml.CancelRemoveDataflowInstanceDocument;
import com.espertech.esper.servicexml.CancelRemoveDataflowInstanceResponse;
import com.espertech.esper.servicexml.CancelRemoveDataflowInstanceResponseDocument;
import com.espertech.esper.servicexml.CompileEPLDocument;
import com.espertech.esper.servicexml.CompileExpressionDocument;
import com.espertech.esper.servicexml.CreateSessionDocument;
import com.espertech.esper.servicexml.CreateSessionResponse;
import com.espertech.esper.servicexml.CreateSessionResponseDocument;
import com.espertech.esper.servicexml.CreateSessionResult;
import com.espertech.esper.servicexml.CreateStatementDocument;
import com.espertech.esper.servicexml.CreateStatementResponse;
import com.espertech.esper.servicexml.CreateStatementResponseDocument;
import com.espertech.esper.servicexml.CreateStatementResult;
import com.espertech.esper.servicexml.Dataflow;
import com.espertech.esper.servicexml.DataflowSavedInstance;
import com.espertech.esper.servicexml.Definition;
import com.espertech.esper.servicexml.DeployDocument;
import com.espertech.esper.servicexml.DeployMessageItem;
import com.espertech.esper.servicexml.DeployMessageItems;
import com.espertech.esper.servicexml.DeployResponse;
import com.espertech.esper.servicexml.DeployResponseDocument;
import com.espertech.esper.servicexml.Deployment;
import com.espertech.esper.servicexml.DeploymentDetail;
import com.espertech.esper.servicexml.DeploymentItem;
import com.espertech.esper.servicexml.EngineResource;
import com.espertech.esper.servicexml.EventTypeDetail;
import com.espertech.esper.servicexml.EventTypes;
import com.espertech.esper.servicexml.GetDataflowSavedInstancesDocument;
import com.espertech.esper.servicexml.GetDataflowSavedInstancesResponse;
import com.espertech.esper.servicexml.GetDataflowSavedInstancesResponseDocument;
import com.espertech.esper.servicexml.GetDataflowSavedInstancesResult;
import com.espertech.esper.servicexml.GetDataflowsDocument;
import com.espertech.esper.servicexml.GetDataflowsResponse;
import com.espertech.esper.servicexml.GetDataflowsResponseDocument;
import com.espertech.esper.servicexml.GetDataflowsResult;
import com.espertech.esper.servicexml.GetDeploymentDetailDocument;
import com.espertech.esper.servicexml.GetDeploymentDetailResponse;
import com.espertech.esper.servicexml.GetDeploymentDetailResponseDocument;
import com.espertech.esper.servicexml.GetDeploymentInformationDocument;
import com.espertech.esper.servicexml.GetDeploymentInformationResponse;
import com.espertech.esper.servicexml.GetDeploymentInformationResponseDocument;
import com.espertech.esper.servicexml.GetDeploymentInformationResult;
import com.espertech.esper.servicexml.GetEngineURIListDocument;
import com.espertech.esper.servicexml.GetEngineURIListResponse;
import com.espertech.esper.servicexml.GetEngineURIListResponseDocument;
import com.espertech.esper.servicexml.GetEngineURIListResult;
import com.espertech.esper.servicexml.GetEventTypeDetailDocument;
import com.espertech.esper.servicexml.GetEventTypeDetailResponse;
import com.espertech.esper.servicexml.GetEventTypeDetailResponseDocument;
import com.espertech.esper.servicexml.GetEventTypeDetailResult;
import com.espertech.esper.servicexml.GetNamedWindowsDocument;
import com.espertech.esper.servicexml.GetNamedWindowsResponse;
import com.espertech.esper.servicexml.GetNamedWindowsResponseDocument;
import com.espertech.esper.servicexml.GetNamedWindowsResult;
import com.espertech.esper.servicexml.GetResourceMetadataDocument;
import com.espertech.esper.servicexml.GetResourceMetadataResponse;
import com.espertech.esper.servicexml.GetResourceMetadataResponseDocument;
import com.espertech.esper.servicexml.GetSimulationDetailDocument;
import com.espertech.esper.servicexml.GetSimulationDetailResponse;
import com.espertech.esper.servicexml.GetSimulationDetailResponseDocument;
import com.espertech.esper.servicexml.GetSimulationDetailResult;
import com.espertech.esper.servicexml.GetSimulationsDocument;
import com.espertech.esper.servicexml.GetSimulationsResponse;
import com.espertech.esper.servicexml.GetSimulationsResponseDocument;
import com.espertech.esper.servicexml.GetStatementDetailDocument;
import com.espertech.esper.servicexml.GetStatementDetailResponse;
import com.espertech.esper.servicexml.GetStatementDetailResponseDocument;
import com.espertech.esper.servicexml.GetStatementDetailResult;
import com.espertech.esper.servicexml.GetStatementsDocument;
import com.espertech.esper.servicexml.GetStatementsResponse;
import com.espertech.esper.servicexml.GetStatementsResponseDocument;
import com.espertech.esper.servicexml.GetStatementsResult;
import com.espertech.esper.servicexml.GetStatementsSODADocument;
import com.espertech.esper.servicexml.GetSubscriptionAuditDocument;
import com.espertech.esper.servicexml.GetSubscriptionAuditResponse;
import com.espertech.esper.servicexml.GetSubscriptionAuditResponseDocument;
import com.espertech.esper.servicexml.GetSubscriptionAuditResult;
import com.espertech.esper.servicexml.GetVariablesDocument;
import com.espertech.esper.servicexml.GetVariablesResponse;
import com.espertech.esper.servicexml.GetVariablesResponseDocument;
import com.espertech.esper.servicexml.GetVariablesResult;
import com.espertech.esper.servicexml.InstantiateDataflowDocument;
import com.espertech.esper.servicexml.InstantiateDataflowResponse;
import com.espertech.esper.servicexml.InstantiateDataflowResponseDocument;
import com.espertech.esper.servicexml.Iterate;
import com.espertech.esper.servicexml.IterateStatementDocument;
import com.espertech.esper.servicexml.LogEntry;
import com.espertech.esper.servicexml.Manifest;
import com.espertech.esper.servicexml.Manifests;
import com.espertech.esper.servicexml.MessageAudit;
import com.espertech.esper.servicexml.NamedWindow;
import com.espertech.esper.servicexml.OnDemandQueryDocument;
import com.espertech.esper.servicexml.OnDemandQueryResource;
import com.espertech.esper.servicexml.ReferredByStmtList;
import com.espertech.esper.servicexml.RefreshSubscriptionDocument;
import com.espertech.esper.servicexml.RefreshSubscriptionResponse;
import com.espertech.esper.servicexml.RefreshSubscriptionResponseDocument;
import com.espertech.esper.servicexml.RemoveDeploymentDocument;
import com.espertech.esper.servicexml.RemoveDeploymentResponse;
import com.espertech.esper.servicexml.RemoveDeploymentResponseDocument;
import com.espertech.esper.servicexml.RemoveSessionDocument;
import com.espertech.esper.servicexml.RemoveSessionResponse;
import com.espertech.esper.servicexml.RemoveSessionResponseDocument;
import com.espertech.esper.servicexml.RemoveSubscriptionDocument;
import com.espertech.esper.servicexml.RemoveSubscriptionResponse;
import com.espertech.esper.servicexml.RemoveSubscriptionResponseDocument;
import com.espertech.esper.servicexml.RenewSessionDocument;
import com.espertech.esper.servicexml.RenewSessionResponse;
import com.espertech.esper.servicexml.RenewSessionResponseDocument;
import com.espertech.esper.servicexml.Resource;
import com.espertech.esper.servicexml.ResourceAudit;
import com.espertech.esper.servicexml.ResourceEntries;
import com.espertech.esper.servicexml.ResourceEntry;
import com.espertech.esper.servicexml.SessionAudit;
import com.espertech.esper.servicexml.SessionEntries;
import com.espertech.esper.servicexml.SetVariablesDocument;
import com.espertech.esper.servicexml.SetVariablesResponse;
import com.espertech.esper.servicexml.SetVariablesResponseDocument;
import com.espertech.esper.servicexml.SetVariablesResult;
import com.espertech.esper.servicexml.Simulation;
import com.espertech.esper.servicexml.SimulationDetail;
import com.espertech.esper.servicexml.StartSimulationDocument;
import com.espertech.esper.servicexml.StartSimulationResponse;
import com.espertech.esper.servicexml.StartSimulationResponseDocument;
import com.espertech.esper.servicexml.StartSubscriptionDocument;
import com.espertech.esper.servicexml.StartSubscriptionResponse;
import com.espertech.esper.servicexml.StartSubscriptionResponseDocument;
import com.espertech.esper.servicexml.Statement;
import com.espertech.esper.servicexml.StatementDetail;
import com.espertech.esper.servicexml.StatementResource;
import com.espertech.esper.servicexml.StatementSetResource;
import com.espertech.esper.servicexml.Stats;
import com.espertech.esper.servicexml.StatsDestination;
import com.espertech.esper.servicexml.StatsLast;
import com.espertech.esper.servicexml.Status;
import com.espertech.esper.servicexml.StopSimulationDocument;
import com.espertech.esper.servicexml.StopSimulationResponse;
import com.espertech.esper.servicexml.StopSimulationResponseDocument;
import com.espertech.esper.servicexml.SubscriptionAudit;
import com.espertech.esper.servicexml.SubscriptionEntries;
import com.espertech.esper.servicexml.SuperTypesList;
import com.espertech.esper.servicexml.TransitionStatementDocument;
import com.espertech.esper.servicexml.TransitionStatementResponse;
import com.espertech.esper.servicexml.TransitionStatementResponseDocument;
import com.espertech.esper.servicexml.TransitionStatementResult;
import com.espertech.esper.servicexml.UndeployDocument;
import com.espertech.esper.servicexml.UndeployResponse;
import com.espertech.esper.servicexml.UndeployResponseDocument;
import com.espertech.esper.servicexml.Variable;
import com.espertech.esper.servicexml.VariableResource;
import com.espertech.esper.servicexml.VariableValue;
import com.espertech.esper.servicexml.Variables;
import com.espertech.esper.util.SimpleTypeParser;
import com.espertech.esper.util.SimpleTypeParserFactory;
import com.espertech.esperdds.client.config.ControlBus;
import com.espertech.esperdds.io.CompressDecompressUtil;
import com.espertech.esperdds.io.FastByteArrayStoreOutputStream;
import com.espertech.esperdds.jms.JMSUtil;
import com.espertech.esperdds.publish.PublisherHelper;
import com.espertech.esperdds.publish.PublisherLogicalResource;
import com.espertech.esperdds.publish.PublisherLogicalResourceEngine;
import com.espertech.esperdds.publish.PublisherLogicalResourceFilteredStatements;
import com.espertech.esperdds.publish.PublisherLogicalResourceOnDemandQuery;
import com.espertech.esperdds.publish.PublisherLogicalResourceStatement;
import com.espertech.esperdds.publish.PublisherLogicalResourceVariable;
import com.espertech.esperdds.publish.PublisherResourceDescriptor;
import com.espertech.esperdds.publish.PublisherResourceManifest;
import com.espertech.esperdds.publish.PublisherStatisticRecord;
import com.espertech.esperdds.sim.SimulationDesc;
import com.espertech.esperdds.sim.SimulationDetailDesc;
import com.espertech.esperdds.sim.SimulationValidationException;
import com.espertech.esperdds.sim.SimulatorLogEntry;
import com.espertech.esperdds.spi.io.EventByteSerializer;
import com.espertech.esperdds.spi.io.ObjectDeSerializer;
import com.espertech.esperdds.spi.resource.LogicalResource;
import com.espertech.esperdds.spi.resource.LogicalResourceEngine;
import com.espertech.esperdds.spi.resource.LogicalResourceIterate;
import com.espertech.esperdds.spi.resource.LogicalResourceOnDemandQuery;
import com.espertech.esperdds.spi.resource.LogicalResourceRow;
import com.espertech.esperdds.spi.resource.LogicalResourceStatement;
import com.espertech.esperdds.spi.resource.LogicalResourceStatementSet;
import com.espertech.esperdds.spi.resource.LogicalResourceVariable;
import com.espertech.esperdds.subscription.AuditEntryBase;
import com.espertech.esperdds.subscription.LogicalResourceEntry;
import com.espertech.esperdds.subscription.MessageEntry;
import com.espertech.esperdds.subscription.ResourceAuditEntry;
import com.espertech.esperdds.subscription.SessionAuditEntry;
import com.espertech.esperdds.subscription.SessionEntry;
import com.espertech.esperdds.subscription.SessionNotFoundException;
import com.espertech.esperdds.subscription.SubscriptionAuditAction;
import com.espertech.esperdds.subscription.SubscriptionAuditEntry;
import com.espertech.esperdds.subscription.SubscriptionEntry;
import com.espertech.esperdds.util.EventAdapterUtil;
import com.espertech.esperdds.util.GeneralExpressionUtil;
import com.espertech.esperdds.util.StatementObjectModelVO;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.w3c.dom.Node;

/**
 * Listener for control bus messages.
 */
public class ControlBusMessageListener implements MessageListener
{
    private final static Log log = LogFactory.getLog(ControlBusMessageListener.class);

    /**
     * This and the next four constants are reply layout versions. Each binary reply writes its
     * version as the first short, on success and on failure, so a client can check the binary
     * format before it reads the success flag and the rest.
     */
    public static short ON_DEMAND_REPLY_VERSION = 1;
    public static short STATEMENT_ITERATE_REPLY_VERSION = 1;
    public static short GET_STATEMENTS_SODA_REPLY_VERSION = 1;
    public static short COMPILE_EPL_REPLY_VERSION = 1;
    public static short COMPILE_EXPRESSION_REPLY_VERSION = 1;

    /**
     * Supplies the maximum size for text replies. onMessage compresses any XML reply longer than
     * this into a BytesMessage.
     */
    private final ControlBus controlBusConfig;
    /**
     * Holds the shared directory, publisher, simulation, audit and configuration services. The
     * session, subscription, resource and simulation handlers delegate to these, so their state
     * outlives any single request.
     */
    private final ServiceContext serviceContext;
    /**
     * Creates every reply message. When no dedicated reply producer is given, it also creates a
     * short-lived producer for each reply.
     */
    private final Session controlBusSession;
    /**
     * When non-null, every reply goes through this one long-lived producer to the request's
     * reply-to destination. When null, onMessage opens and closes a producer for each reply
     * instead.
     */
    private final MessageProducer optionalReplyProducerCorrelId;

    /**
     * Ctor.
     * @param serviceContext service context
     * @param session JMS session
     * @param optionalReplyProducerCorrelId reply producer to send replies, if specifying a specific correlation id,
     * or null to use reply-to queue
     * @param controlBusConfig config
     */
    public ControlBusMessageListener(ServiceContext serviceContext, Session session, MessageProducer optionalReplyProducerCorrelId, ControlBus controlBusConfig)
    {
        // Only stores its arguments. The JMS session and optional producer are used on every
        // reply, so they must stay open for as long as this listener receives messages.
        this.controlBusConfig = controlBusConfig;
        this.serviceContext = serviceContext;
        this.controlBusSession = session;
        this.optionalReplyProducerCorrelId = optionalReplyProducerCorrelId;
    }

    /**
     * Synchronized, so one listener handles one request at a time from parse through reply. This
     * also keeps the shared JMS session, which is single-threaded under the JMS API, from being
     * used by two replies at once.
     */
    public synchronized void onMessage(Message message)
    {
        if (log.isDebugEnabled()) {
            log.debug("Handling control message: " + JMSUtil.printMessage(message));
        }
        // Requests are expected to be text messages. Any other message type fails this cast before
        // it is acknowledged or parsed.
        TextMessage textMsg = (TextMessage) message;
        String text;
        try {
            // The request is acknowledged before its body is even read. Under client
            // acknowledgement, a request whose handling fails later is therefore not redelivered.
            textMsg.acknowledge();
            text = textMsg.getText();
        }
        catch (JMSException e) {
            String error = "Error in ack'd or reading text message body:" + e.getMessage();
            log.error(error, e);
            return;
        }

        XmlObject xmlObject;
        try {
            // XmlBeans maps the root element to its generated document class. The instanceof chain
            // below depends on that class to pick the handler, so a body whose root element is not
            // one of the schema's request types falls through to the unexpected-message branch.
            xmlObject = XmlObject.Factory.parse(text);
        }
        catch (XmlException e) {
            String error = "Error parsing control message:" + e.getMessage() + " body is " + text;
            log.error(error, e);
            return;
        }

        // The dispatch fills at most one of these two. XML handlers set xmlObjectResult, and the
        // iterate, SODA, compile and on-demand handlers set byteMessageResult.
        XmlObject xmlObjectResult = null;
        byte[] byteMessageResult = null;

        if (xmlObject instanceof GetEngineURIListDocument) {
            xmlObjectResult = handleGetEngineURIs();
        }
        else if (xmlObject instanceof GetStatementsDocument) {
            xmlObjectResult = handleGetStatements((GetStatementsDocument) xmlObject);
        }
        else if (xmlObject instanceof GetStatementDetailDocument) {
            xmlObjectResult = handleGetStatementDetail((GetStatementDetailDocument) xmlObject);
        }
        else if (xmlObject instanceof GetNamedWindowsDocument) {
            xmlObjectResult = handleGetNamedWindows((GetNamedWindowsDocument) xmlObject);
        }
        else if (xmlObject instanceof GetVariablesDocument) {
            xmlObjectResult = handleGetVariables((GetVariablesDocument) xmlObject);
        }
        else if (xmlObject instanceof GetEventTypeDetailDocument) {
            xmlObjectResult = handleGetEventTypeDetail((GetEventTypeDetailDocument) xmlObject);
        }
        else if (xmlObject instanceof GetResourceMetadataDocument) {
            xmlObjectResult = handleGetResourceMetadata((GetResourceMetadataDocument) xmlObject);
        }
        else if (xmlObject instanceof CreateStatementDocument) {
            xmlObjectResult = handleCreateStatement((CreateStatementDocument) xmlObject);
        }
        else if (xmlObject instanceof TransitionStatementDocument) {
            xmlObjectResult = handleTransitionStatement((TransitionStatementDocument) xmlObject);
        }
        else if (xmlObject instanceof SetVariablesDocument) {
            xmlObjectResult = handleSetVariables((SetVariablesDocument) xmlObject);
        }
        else if (xmlObject instanceof CreateSessionDocument) {
            xmlObjectResult = handleCreateSession((CreateSessionDocument) xmlObject);
        }
        else if (xmlObject instanceof RemoveSessionDocument) {
            xmlObjectResult = handleRemoveSession((RemoveSessionDocument) xmlObject);
        }
        else if (xmlObject instanceof RenewSessionDocument) {
            xmlObjectResult = handleRenewSession((RenewSessionDocument) xmlObject);
        }
        else if (xmlObject instanceof RefreshSubscriptionDocument) {
            xmlObjectResult = handleRefresh((RefreshSubscriptionDocument) xmlObject);
        }
        else if (xmlObject instanceof AddSubscriptionDocument) {
            xmlObjectResult = handleAddSubscription((AddSubscriptionDocument) xmlObject);
        }
        else if (xmlObject instanceof StartSubscriptionDocument) {
            xmlObjectResult = handleStartSubscription((StartSubscriptionDocument) xmlObject);
        }
        else if (xmlObject instanceof GetSubscriptionAuditDocument) {
            xmlObjectResult = handleGetSubscriptionAudit((GetSubscriptionAuditDocument) xmlObject);
        }
        else if (xmlObject instanceof RemoveSubscriptionDocument) {
            xmlObjectResult = handleRemoveSubscription((RemoveSubscriptionDocument) xmlObject);
        }
        else if (xmlObject instanceof GetDeploymentInformationDocument) {
            xmlObjectResult = handleGetDeploymentInfo((GetDeploymentInformationDocument) xmlObject);
        }
        else if (xmlObject instanceof GetDeploymentDetailDocument) {
            xmlObjectResult = handleGetDeploymentDetail((GetDeploymentDetailDocument) xmlObject);
        }
        else if (xmlObject instanceof AddDeploymentDocument) {
            xmlObjectResult = handleAddDeployment((AddDeploymentDocument) xmlObject);
        }
        else if (xmlObject instanceof RemoveDeploymentDocument) {
            xmlObjectResult = handleRemoveDeployment((RemoveDeploymentDocument) xmlObject);
        }
        else if (xmlObject instanceof DeployDocument) {
            xmlObjectResult = handleDeploy((DeployDocument) xmlObject);
        }
        else if (xmlObject instanceof UndeployDocument) {
            xmlObjectResult = handleUndeploy((UndeployDocument) xmlObject);
        }
        else if (xmlObject instanceof AddSimulationDocument) {
            xmlObjectResult = handleAddSimulation((AddSimulationDocument) xmlObject);
        }
        else if (xmlObject instanceof StopSimulationDocument) {
            xmlObjectResult = handleStopSimulation((StopSimulationDocument) xmlObject);
        }
        else if (xmlObject instanceof StartSimulationDocument) {
            xmlObjectResult = handleStartSimulation((StartSimulationDocument) xmlObject);
        }
        else if (xmlObject instanceof GetSimulationsDocument) {
            xmlObjectResult = handleGetSimulations((GetSimulationsDocument) xmlObject);
        }
        else if (xmlObject instanceof GetSimulationDetailDocument) {
            xmlObjectResult = handleGetSimulationDetail((GetSimulationDetailDocument) xmlObject);
        }
        else if (xmlObject instanceof GetDataflowsDocument) {
            xmlObjectResult = handleGetDataflows((GetDataflowsDocument) xmlObject);
        }
        else if (xmlObject instanceof GetDataflowSavedInstancesDocument) {
            xmlObjectResult = handleGetDataflowSavedInstances((GetDataflowSavedInstancesDocument) xmlObject);
        }
        else if (xmlObject instanceof InstantiateDataflowDocument) {
            xmlObjectResult = handleInstantiateDataflow((InstantiateDataflowDocument) xmlObject);
        }
        else if (xmlObject instanceof CancelRemoveDataflowInstanceDocument) {
            xmlObjectResult = handleCancelRemoveDataflowInstance((CancelRemoveDataflowInstanceDocument) xmlObject);
        }
        else if (xmlObject instanceof IterateStatementDocument) {
            // From here on, handlers return a hand-built binary layout rather than an XML
            // document. It always begins with the matching reply version short and a boolean
            // success flag.
            byteMessageResult = handleIterate((IterateStatementDocument) xmlObject);
        }
        else if (xmlObject instanceof GetStatementsSODADocument) {
            byteMessageResult = handleGetStatementsSODA((GetStatementsSODADocument) xmlObject);
        }
        else if (xmlObject instanceof CompileEPLDocument) {
            byteMessageResult = handleCompileEPL((CompileEPLDocument) xmlObject);
        }
        else if (xmlObject instanceof CompileExpressionDocument) {
            byteMessageResult = handleCompileExpression((CompileExpressionDocument) xmlObject);
        }
        else if (xmlObject instanceof OnDemandQueryDocument) {
            byteMessageResult = handleOnDemandQuery((OnDemandQueryDocument) xmlObject);
        }
        else {
            // An unrecognised document type is logged and dropped. No reply of any kind is sent,
            // so the requester only sees a timeout.
            String error = "Error handling control message, unexpected message, body is " + text;
            log.error(error);
            return;
        }

        // The reply-to destination is read only after the handler has already run. A request that
        // has no reply-to still creates, removes or changes whatever it asked for; it just gets no
        // answer.
        Destination replyToQueue;
        try {
            replyToQueue = textMsg.getJMSReplyTo();
        }
        catch (JMSException e) {
            String error = "Error obtaining reply-to destination, request body is " + text;
            log.error(error);
            return;
        }
        if (replyToQueue == null) {
            String error = "No reply-to destination set of on request, request body is " + text;
            log.error(error);
            return;
        }

        Message replyMsg;
        if (xmlObjectResult != null) {
            String messageText = xmlObjectResult.toString();
            // Compares the character count of the XML text with the configured limit. For example,
            // with a limit of 100000 and a 150000-character reply, the text is compressed and sent
            // as a BytesMessage, so the same request type can be answered either as text or as
            // compressed bytes depending on size.
            if (messageText.length() > controlBusConfig.getMaxTextmsgSizeBytes()) {
                // Clearing the XML result sends the compressed bytes through the bytes branch
                // below instead of the text branch.
                xmlObjectResult = null;
                try {
                    // String.getBytes uses the platform default charset, so the receiving side
                    // must decompress and decode with a matching charset.
                    byteMessageResult = CompressDecompressUtil.compress(messageText.getBytes());
                }
                catch (IOException e) {
                    log.error("Error compressing response: " + e.getMessage(), e);
                    return;
                }
            }
        }

        if (xmlObjectResult != null) {
            try {
                replyMsg = controlBusSession.createTextMessage(xmlObjectResult.toString());
                // The request's correlation id is copied onto the reply so the requester can match
                // the answer to its request.
                replyMsg.setJMSCorrelationID(message.getJMSCorrelationID());
            }
            catch (JMSException e) {
                String error = "Failed to create text message for reply-to destination, request body is " + text;
                log.error(error, e);
                return;
            }
        }
        else if (byteMessageResult != null) {
            try {
                BytesMessage bytesMsg = controlBusSession.createBytesMessage();
                bytesMsg.writeBytes(byteMessageResult);
                replyMsg = bytesMsg;
                // Binary and compressed replies carry the request's correlation id just as text
                // replies do.
                replyMsg.setJMSCorrelationID(message.getJMSCorrelationID());
            }
            catch (JMSException e) {
                String error = "Failed to create text message for reply-to destination, request body is " + text;
                log.error(error, e);
                return;
            }
        }
        else {
            // Reached only when a handler returned null. The request has already been processed,
            // but no reply is sent.
            log.warn("No result returned by operation");
            return;
        }

        // Without a dedicated reply producer, a producer is created for this reply's destination.
        // The finally block closes it whether sending succeeded or failed.
        if (optionalReplyProducerCorrelId == null) {

            MessageProducer sender = null;
            try {
                try {
                    sender = controlBusSession.createProducer(replyToQueue);
                } catch (JMSException e) {
                    String error = "Failed to create producer for reply-to destination, request body is " + text;
                    log.error(error, e);
                    return;
                }

                try {
                    sender.send(replyMsg);
                } catch (JMSException e) {
                    String error = "Failed to send reply message to reply-to destination, request body is " + text;
                    log.error(error, e);
                    return;
                }
            }
            finally {
                try {
                    // sender stays null when createProducer itself failed, so there is nothing to
                    // close in that case.
                    if (sender != null) {
                        sender.close();
                    }
                }
                catch (JMSException e) {
                    // A failure to close is only logged at info level, because the reply has
                    // either gone out already or has already been abandoned.
                    log.info("Failed to close sender for reply-to destination: " + e.getMessage(), e);
                }
            }
        }
        else {
            try {
                // Sends through the shared producer to the reply-to destination, reading it again
                // from the request. The producer is left open for later replies.
                optionalReplyProducerCorrelId.send(message.getJMSReplyTo(), replyMsg);
            }
            catch (JMSException e) {
                String error = "Failed to send via reply producer to reply-to destination, request body is " + text;
                log.error(error, e);
                return;
            }
        }

        // Debug logging prints the full XML reply, but only the size of a binary or compressed
        // reply.
        if (log.isDebugEnabled()) {
            if (xmlObjectResult != null) {
                log.debug("Completed handling control message, reply is " + xmlObjectResult);
            }
            else if (byteMessageResult != null) {
                log.debug("Completed handling control message, reply is " + byteMessageResult.length + " bytes");
            }
            else {
                log.debug("Completed handling control message, null reply ");
            }
        }
    }

    /**
     * Parses module text on the named engine and then deploys it, adds it without deploying, or
     * only validates it, depending on the request flags. Status is set to success before that
     * step, so deployment errors do not fail the status; they arrive as the response message plus
     * one DeployMessageItem per failing statement. Only a missing engine, unreadable module text,
     * or an unexpected runtime exception produce a failed status.
     */
    private XmlObject handleAddDeployment(AddDeploymentDocument addDeploymentDocument)
    {
        AddDeploymentResponseDocument responseDoc = AddDeploymentResponseDocument.Factory.newInstance();
        AddDeploymentResponse response = responseDoc.addNewAddDeploymentResponse();

        try {
            String engineURI = getNormalizedEngineURI(addDeploymentDocument.getAddDeployment().getEngineUri());
            EPServiceProvider engine = getNoCreateEngine(engineURI);
            if (engine == null) {
                String message = "Engine uri '" + engineURI + "' has not yet been allocated";
                response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.ENGINE_NOT_ALLOCATED));
                return responseDoc;
            }

            AddDeployment addDeployment = addDeploymentDocument.getAddDeployment();
            Module module;
            try {
                String moduleText = addDeployment.getModuleText();
                // The engine's deployment admin parses the module text. An IOException maps to
                // RUNTIME and a syntax problem maps to MODULE_PARSE, and both return before
                // anything is deployed.
                module = engine.getEPAdministrator().getDeploymentAdmin().parse(moduleText);
            }
            catch (IOException e) {
                String message = "Unexpected IO Exception parsing module: " + e.getMessage();
                response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.RUNTIME));
                return responseDoc;
            }
            catch (ParseException e) {
                String message = "Error parsing module: " + e.getMessage();
                response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.MODULE_PARSE));
                return responseDoc;
            }

            // With auto-undeploy, every existing deployment whose module has the same name,
            // ignoring case, is undeployed and removed before the new module is handled; an
            // unnamed module skips this step. A removal error is reported the same way as a deploy
            // error, and processing still continues.
            if (addDeploymentDocument.getAddDeployment().getAutoUndeploy()) {
                if (module.getName() != null && module.getName().trim().length() != 0) {
                    try {
                        removeDeployments(engine, module.getName());
                    }
                    catch (DeploymentException e) {
                        log.debug("Error deploying module: " + e.getMessage());
                        response.setMessage(e.getMessage());
                        convertDeploymentMessages(e, response.addNewDeployMessageItems());
                    }
                }
            }

            // The URI, user object and archive name from the request are attached to the module
            // before any of the three paths below, so they are kept whether the module is
            // deployed, added or only validated.
            module.setUri(addDeployment.getUri());
            module.setUserObject(addDeployment.getUserObject());
            module.setArchiveName(addDeployment.getArchive());
            response.setStatus(getStatusSuccess());
            String deploymentId = null;
            // The deploy flag wins when both deploy and add are set. With neither flag set, the
            // module is only validated.
            if (addDeployment.isSetDeploy() && addDeployment.getDeploy()) {
                try {
                    // A null options argument means default deployment options. The returned
                    // deployment id is echoed to the client.
                    DeploymentResult result = engine.getEPAdministrator().getDeploymentAdmin().deploy(module, null);
                    deploymentId = result.getDeploymentId();
                }
                catch (DeploymentException e) {
                    log.debug("Error deploying module: " + e.getMessage());
                    response.setMessage(e.getMessage());
                    convertDeploymentMessages(e, response.addNewDeployMessageItems());
                }
            }
            else if (addDeployment.isSetAdd() && addDeployment.getAdd()) {
                // Adds the module without deploying it. The returned id can later be passed to a
                // Deploy request to deploy it.
                deploymentId = engine.getEPAdministrator().getDeploymentAdmin().add(module);
            }
            else {
                try {
                    // Validation only: the module is deployed into an isolated service provider
                    // named validation with validateOnly set. failFast is off so every failing
                    // statement is collected rather than stopping at the first one. No deployment
                    // id results from this path.
                    DeploymentOptions options = new DeploymentOptions();
                    options.setIsolatedServiceProvider("validation");
                    options.setValidateOnly(true);
                    options.setFailFast(false);
                    engine.getEPAdministrator().getDeploymentAdmin().deploy(module, options);
                }
                catch (DeploymentException e) {
                    log.debug("Error deploying module: " + e.getMessage());
                    response.setMessage(e.getMessage());
                    convertDeploymentMessages(e, response.addNewDeployMessageItems());
                }
            }
            // deploymentId stays null after a failed deploy and in the validation path, so the
            // element is left out of the response.
            if (deploymentId != null) {
                response.setDeploymentId(deploymentId);
            }
        }
        catch (RuntimeException ex) {
            String message = logRequestGetRuntimeMsg(addDeploymentDocument, ex);
            log.error(message, ex);
            response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.RUNTIME, ex));
        }
        return responseDoc;
    }

    /**
     * Works in two passes: it first collects the ids of all deployments whose module name matches,
     * then undeploys and removes each one. Names compare case-insensitively, so a name of Orders
     * matches modules named orders or ORDERS; modules without a name never match. The first
     * failing undeployRemove throws out of the loop, and any later matches stay deployed.
     */
    private void removeDeployments(EPServiceProvider engine, String name) throws DeploymentException {
        List<String> removables = new ArrayList<String>();
        for (DeploymentInformation deployment : engine.getEPAdministrator().getDeploymentAdmin().getDeploymentInformation()) {
            if (deployment.getModule().getName() != null && deployment.getModule().getName().toLowerCase().equals(name.toLowerCase())) {
                removables.add(deployment.getDeploymentId());
            }
        }
        for (String deploymentId : removables) {
            engine.getEPAdministrator().getDeploymentAdmin().undeployRemove(deploymentId);
        }
    }

    /**
     * Only a DeploymentActionException carries per-statement failures; any other
     * DeploymentException adds no items. Each failing item is copied with its expression text, the
     * inner exception's message and its line number, in the order the engine reported them.
     */
    private void convertDeploymentMessages(DeploymentException e, DeployMessageItems deployMessageItems) {
        if (!(e instanceof DeploymentActionException)) {
            return;
        }
        DeploymentActionException ex = (DeploymentActionException) e;
        for (DeploymentItemException item : ex.getExceptions()) {
            DeployMessageItem itemMsg = deployMessageItems.addNewDeployMessageItem();
            itemMsg.setExpression(item.getExpression());
            itemMsg.setMessage(item.getInner().getMessage());
            itemMsg.setLine(item.getLineNumber());
        }
    }

    /**
     * Removes a deployment from the named engine by its id. A DeploymentException from the engine
     * becomes a RUNTIME failure that includes the engine's message and the id.
     */
    private XmlObject handleRemoveDeployment(RemoveDeploymentDocument removeDeploymentDocument)
    {
        RemoveDeploymentResponseDocument responseDoc = RemoveDeploymentResponseDocument.Factory.newInstance();
        RemoveDeploymentResponse response = responseDoc.addNewRemoveDeploymentResponse();

        try {
            String engineURI = getNormalizedEngineURI(removeDeploymentDocument.getRemoveDeployment().getEngineUri());
            EPServiceProvider engine = getNoCreateEngine(engineURI);
            if (engine == null) {
                String message = "Engine uri '" + engineURI + "' has not yet been allocated";
                response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.ENGINE_NOT_ALLOCATED));
                return responseDoc;
            }

            String deploymentId = removeDeploymentDocument.getRemoveDeployment().getDeploymentId();
            try {
                engine.getEPAdministrator().getDeploymentAdmin().remove(deploymentId);
            }
            catch (DeploymentException e) {
                String message = "Exception removing deployment by id '" + deploymentId + "': " + e.getMessage();
                response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.RUNTIME));
                return responseDoc;
            }
            response.setStatus(getStatusSuccess());
        }
        catch (RuntimeException ex) {
            String message = logRequestGetRuntimeMsg(removeDeploymentDocument, ex);
            log.error(message, ex);
            response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.RUNTIME, ex));
        }
        return responseDoc;
    }

    private XmlObject handleUndeploy(UndeployDocument undeployDocument)
    {
        UndeployResponseDocument responseDoc = UndeployResponseDocument.Factory.newInstance();
        UndeployResponse response = responseDoc.addNewUndeployResponse();

        try {
            String engineURI = getNormalizedEngineURI(undeployDocument.getUndeploy().getEngineUri());
            EPServiceProvider engine = getNoCreateEngine(engineURI);
            if (engine == null) {
                String message = "Engine uri '" + engineURI + "' has not yet been allocated";
                response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.ENGINE_NOT_ALLOCATED));
                return responseDoc;
            }

            String deploymentId = undeployDocument.getUndeploy().getDeploymentId();

            // With remove set and true, the deployment is undeployed and removed in one call.
            // Otherwise undeploy alone is called and the deployment is not removed.
            if (undeployDocument.getUndeploy().isSetRemove() && undeployDocument.getUndeploy().getRemove()) {
                try {
                    engine.getEPAdministrator().getDeploymentAdmin().undeployRemove(deploymentId);
                }
                catch (DeploymentException e) {
                    String message = "Exception undeploying and removing deployment by id '" + deploymentId + "' " + e.getMessage();
                    response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.RUNTIME));
                    return responseDoc;
                }
            }
            else {
                try {
                    engine.getEPAdministrator().getDeploymentAdmin().undeploy(deploymentId);
                }
                catch (DeploymentException e) {
                    String message = "Exception removing deployment by id '" + deploymentId + "': " + e.getMessage();
                    response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.RUNTIME));
                    return responseDoc;
                }
            }
            response.setStatus(getStatusSuccess());
        }
        catch (RuntimeException ex) {
            String message = logRequestGetRuntimeMsg(undeployDocument, ex);
            log.error(message, ex);
            response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.RUNTIME, ex));
        }
        return responseDoc;
    }

    /**
     * Lists the dataflows whose defining statement is in the STARTED state, each with its name and
     * the statement's EPL text. A dataflow with no descriptor, or whose statement cannot be found
     * by name, is skipped silently. getNoCreateEngine normalizes the URI, so a blank URI resolves
     * to the default engine, while the error message shows the raw request value.
     */
    private XmlObject handleGetDataflows(GetDataflowsDocument request) {
        GetDataflowsResponseDocument responseDoc = GetDataflowsResponseDocument.Factory.newInstance();
        GetDataflowsResponse response = responseDoc.addNewGetDataflowsResponse();

        String engineURI = request.getGetDataflows().getEngineUri();
        EPServiceProviderSPI engine = getNoCreateEngine(engineURI);
        if (engine == null) {
            String message = "Engine uri '" + engineURI + "' has not yet been allocated";
            response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.ENGINE_NOT_ALLOCATED));
            return responseDoc;
        }

        try {
            // Success is set before the result is built. A runtime exception below replaces it
            // with a failed status, but any entries already added stay in the document.
            response.setStatus(getStatusSuccess());
            GetDataflowsResult result = response.addNewResult();

            String[] dataflows = engine.getEPRuntime().getDataFlowRuntime().getDataFlows();
            for (String dataflowName : dataflows) {
                EPDataFlowDescriptor desc = engine.getEPRuntime().getDataFlowRuntime().getDataFlow(dataflowName);
                if (desc == null) {
                    continue;
                }
                // Dataflows whose statement is stopped are left out, so the list only offers
                // dataflows that can currently be instantiated.
                if (desc.getStatementState() == EPStatementState.STARTED) {
                    EPStatement stmt = engine.getEPAdministrator().getStatement(desc.getStatementName());
                    if (stmt == null) {
                        continue;
                    }
                    Dataflow dataflow = result.addNewDataflow();
                    dataflow.setExpression(stmt.getText());
                    dataflow.setName(desc.getDataFlowName());
                }
            }
        }
        catch (RuntimeException ex) {
            String message = logRequestGetRuntimeMsg(request, ex);
            log.error(message, ex);
            response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.RUNTIME, ex));
        }
        return responseDoc;
    }

    private XmlObject handleGetDataflowSavedInstances(GetDataflowSavedInstancesDocument request) {
        GetDataflowSavedInstancesResponseDocument responseDoc = GetDataflowSavedInstancesResponseDocument.Factory.newInstance();
        GetDataflowSavedInstancesResponse response = responseDoc.addNewGetDataflowSavedInstancesResponse();

        String engineURI = request.getGetDataflowSavedInstances().getEngineUri();
        EPServiceProviderSPI engine = getNoCreateEngine(engineURI);
        if (engine == null) {
            String message = "Engine uri '" + engineURI + "' has not yet been allocated";
            response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.ENGINE_NOT_ALLOCATED));
            return responseDoc;
        }

        try {
            response.setStatus(getStatusSuccess());
            GetDataflowSavedInstancesResult result = response.addNewResult();

            // Lists every saved dataflow instance by the name it was saved under. Names whose
            // instance has disappeared between the two lookups are skipped.
            String[] instanceNames = engine.getEPRuntime().getDataFlowRuntime().getSavedInstances();
            for (String instanceName : instanceNames) {
                EPDataFlowInstance desc = engine.getEPRuntime().getDataFlowRuntime().getSavedInstance(instanceName);
                if (desc == null) {
                    continue;
                }
                DataflowSavedInstance instance = result.addNewDataflowSavedInstance();
                instance.setDataflowName(desc.getDataFlowName());
                // A missing instance id is sent as an empty string, so the element is always
                // present.
                instance.setInstanceId(desc.getInstanceId() == null ? "" : desc.getInstanceId());
                instance.setInstanceName(instanceName);
                instance.setState(desc.getState().name());
            }
        }
        catch (RuntimeException ex) {
            String message = logRequestGetRuntimeMsg(request, ex);
            log.error(message, ex);
            response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.RUNTIME, ex));
        }
        return responseDoc;
    }

    /**
     * Instantiates the named dataflow, starts it, and saves the running instance under the
     * requested instance name. A name that is already saved, an unknown dataflow, or a start
     * failure all surface as a RUNTIME failure through the catch below.
     */
    private XmlObject handleInstantiateDataflow(InstantiateDataflowDocument request) {
        InstantiateDataflowResponseDocument responseDoc = InstantiateDataflowResponseDocument.Factory.newInstance();
        InstantiateDataflowResponse response = responseDoc.addNewInstantiateDataflowResponse();

        String engineURI = request.getInstantiateDataflow().getEngineUri();
        EPServiceProviderSPI engine = getNoCreateEngine(engineURI);
        if (engine == null) {
            String message = "Engine uri '" + engineURI + "' has not yet been allocated";
            response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.ENGINE_NOT_ALLOCATED));
            return responseDoc;
        }

        try {
            response.setStatus(getStatusSuccess());
            String instanceName = request.getInstantiateDataflow().getInstanceName();
            // A duplicate instance name is rejected by throwing. The catch below turns this into a
            // RUNTIME failure with this message.
            if (engine.getEPRuntime().getDataFlowRuntime().getSavedInstance(instanceName) != null) {
                throw new RuntimeException("Instance '" + instanceName + "' already exists");
            }

            EPDataFlowInstantiationOptions options = new EPDataFlowInstantiationOptions();
            // The requested instance name is also used as the instance id, so saveInstance below
            // stores the instance under the same name that later lookup and cancel requests use.
            options.setDataFlowInstanceId(request.getInstantiateDataflow().getInstanceName());
            EPDataFlowInstance instance = engine.getEPRuntime().getDataFlowRuntime().instantiate(request.getInstantiateDataflow().getDataflowName(), options);
            // The instance is started before it is saved. If instantiate or start throws, nothing
            // is saved and the name stays free for a retry.
            instance.start();
            engine.getEPRuntime().getDataFlowRuntime().saveInstance(instance.getInstanceId(), instance);
        }
        catch (RuntimeException ex) {
            String message = logRequestGetRuntimeMsg(request, ex);
            log.error(message, ex);
            response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.RUNTIME, ex));
        }
        return responseDoc;
    }

    private XmlObject handleCancelRemoveDataflowInstance(CancelRemoveDataflowInstanceDocument request) {
        CancelRemoveDataflowInstanceResponseDocument responseDoc = CancelRemoveDataflowInstanceResponseDocument.Factory.newInstance();
        CancelRemoveDataflowInstanceResponse response = responseDoc.addNewCancelRemoveDataflowInstanceResponse();

        String engineURI = request.getCancelRemoveDataflowInstance().getEngineUri();
        EPServiceProviderSPI engine = getNoCreateEngine(engineURI);
        if (engine == null) {
            String message = "Engine uri '" + engineURI + "' has not yet been allocated";
            response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.ENGINE_NOT_ALLOCATED));
            return responseDoc;
        }

        try {
            response.setStatus(getStatusSuccess());
            String instanceName = request.getCancelRemoveDataflowInstance().getInstanceName();
            // The instance is removed from the saved set first and cancelled only while it is
            // RUNNING. An unknown name is not an error and still answers success.
            EPDataFlowInstance instance = engine.getEPRuntime().getDataFlowRuntime().getSavedInstance(instanceName);
            if (instance != null) {
                engine.getEPRuntime().getDataFlowRuntime().removeSavedInstance(instanceName);
                if (instance.getState() == EPDataFlowState.RUNNING) {
                    instance.cancel();
                }

            }
        }
        catch (RuntimeException ex) {
            String message = logRequestGetRuntimeMsg(request, ex);
            log.error(message, ex);
            response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.RUNTIME, ex));
        }
        return responseDoc;
    }

    /**
     * Registers a simulation with the simulation service on the named engine, passing both the
     * request and the serialized XML of its simulation element, and optionally starts it straight
     * away. Validation errors map to SIMULATION_VALIDATION. Any other exception, checked ones
     * included, maps to RUNTIME.
     */
    private XmlObject handleAddSimulation(AddSimulationDocument addSimDocument)
    {
        AddSimulationResponseDocument responseDoc = AddSimulationResponseDocument.Factory.newInstance();
        AddSimulationResponse response = responseDoc.addNewAddSimulationResponse();

        try {
            String engineURI = getNormalizedEngineURI(addSimDocument.getAddSimulation().getEngineUri());
            EPServiceProvider engine = getNoCreateEngine(engineURI);
            if (engine == null) {
                String message = "Engine uri '" + engineURI + "' has not yet been allocated";
                response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.ENGINE_NOT_ALLOCATED));
                return responseDoc;
            }

            Simulation simulation = addSimDocument.getAddSimulation().getSimulation();
            Node simNode = simulation.getDomNode();
            // The simulation element is serialized back to XML text so the simulation service can
            // keep it as the stored definition. GetSimulationDetail returns this stored definition
            // later.
            String simulationXML = nodeToString(simNode);

            String simulationId;
            try {
                simulationId = serviceContext.getSimulationService().addSimulation(addSimDocument.getAddSimulation(), simulationXML, (EPServiceProviderSPI) engine);
            }
            catch (SimulationValidationException ex) {
                String message = "Failed to validate simulation: " + ex.getMessage();
                response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.SIMULATION_VALIDATION));
                return responseDoc;
            }
            // The id is set on the response before startNow is handled. If starting fails, the
            // reply still names the registered simulation, but with a failed status.
            response.setSimulatorId(simulationId);

            if (addSimDocument.getAddSimulation().getStartNow()) {
                serviceContext.getSimulationService().startSimulation(simulationId);
            }
            response.setStatus(getStatusSuccess());
        }
        catch (Exception ex) {
            String message = logRequestGetRuntimeMsg(addSimDocument, ex);
            log.error(message, ex);
            response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.RUNTIME, ex));
        }
        return responseDoc;
    }

    private XmlObject handleGetSimulations(GetSimulationsDocument request)
    {
        GetSimulationsResponseDocument responseDoc = GetSimulationsResponseDocument.Factory.newInstance();
        GetSimulationsResponse response = responseDoc.addNewGetSimulationsResponse();

        try {
            List<SimulationDesc> descs = serviceContext.getSimulationService().getSimulations();
            // The result element is created before the loop, so an empty simulation list still
            // produces an empty result element rather than none.
            response.addNewResult();
            for (SimulationDesc desc : descs) {
                XMLMapUtil.mapSimulation(desc, response.getResult().addNewSimulationEntry());
            }
            response.setStatus(getStatusSuccess());
        }
        catch (RuntimeException ex) {
            String message = logRequestGetRuntimeMsg(request, ex);
            log.error(message, ex);
            response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.RUNTIME, ex));
        }
        return responseDoc;
    }

    private XmlObject handleGetSimulationDetail(GetSimulationDetailDocument request)
    {
        GetSimulationDetailResponseDocument responseDoc = GetSimulationDetailResponseDocument.Factory.newInstance();
        GetSimulationDetailResponse response = responseDoc.addNewGetSimulationDetailResponse();

        try {
            String simId = request.getGetSimulationDetail().getSimulationId();
            // A null detail means the id is unknown. This maps to SIMULATION_NOT_FOUND rather than
            // a runtime failure.
            SimulationDetailDesc desc = serviceContext.getSimulationService().getSimulationDetail(simId);
            if (desc == null) {
                String message = "Simulation id '" + simId + "' cannot be found";
                response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.SIMULATION_NOT_FOUND));
                return responseDoc;
            }

            GetSimulationDetailResult simDetail = response.addNewResult();
            XMLMapUtil.mapSimulation(desc.getDesc(), simDetail.addNewSimulationEntry());
            SimulationDetail detail = simDetail.addNewSimulationDetail();
            detail.setDefinition(desc.getXmlDefinition());
            // Each log entry's millisecond timestamp is converted to a Calendar in the default
            // time zone for the XML time element.
            for (SimulatorLogEntry entry : desc.getLogEntries()) {
                LogEntry logEntry = detail.addNewLogEntry();
                logEntry.setText(entry.getText());
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(entry.getDate());
                logEntry.setTime(cal);
            }
            response.setStatus(getStatusSuccess());
        }
        catch (RuntimeException ex) {
            String message = logRequestGetRuntimeMsg(request, ex);
            log.error(message, ex);
            response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.RUNTIME, ex));
        }
        return responseDoc;
    }

    private XmlObject handleStartSimulation(StartSimulationDocument startSimDocument)
    {
        StartSimulationResponseDocument responseDoc = StartSimulationResponseDocument.Factory.newInstance();
        StartSimulationResponse response = responseDoc.addNewStartSimulationResponse();

        try {
            String simulationId = startSimDocument.getStartSimulation().getSimulationId();
            // Starting is delegated entirely to the simulation service. An unknown id or invalid
            // state only surfaces if that service throws a runtime exception.
            serviceContext.getSimulationService().startSimulation(simulationId);
            response.setSimulatorId(simulationId);
            response.setStatus(getStatusSuccess());
        }
        catch (RuntimeException ex) {
            String message = logRequestGetRuntimeMsg(startSimDocument, ex);
            log.error(message, ex);
            response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.RUNTIME, ex));
        }
        return responseDoc;
    }

    private XmlObject handleStopSimulation(StopSimulationDocument request)
    {
        StopSimulationResponseDocument responseDoc = StopSimulationResponseDocument.Factory.newInstance();
        StopSimulationResponse response = responseDoc.addNewStopSimulationResponse();

        try {
            String simulationId = request.getStopSimulation().getSimulationId();
            // The remove flag is passed through, so a single request can stop a simulation and
            // also discard it.
            boolean remove = request.getStopSimulation().getRemove();
            serviceContext.getSimulationService().stopSimulation(simulationId, remove);
            response.setSimulatorId(simulationId);
            response.setStatus(getStatusSuccess());
        }
        catch (RuntimeException ex) {
            String message = logRequestGetRuntimeMsg(request, ex);
            log.error(message, ex);
            response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.RUNTIME, ex));
        }
        return responseDoc;
    }

    /**
     * Deploys a deployment that the engine already knows by id, for example one registered through
     * AddDeployment with the add flag. Engine errors become a RUNTIME failure with the engine's
     * message.
     */
    private XmlObject handleDeploy(DeployDocument deployDocument)
    {
        DeployResponseDocument responseDoc = DeployResponseDocument.Factory.newInstance();
        DeployResponse response = responseDoc.addNewDeployResponse();

        try {
            String engineURI = getNormalizedEngineURI(deployDocument.getDeploy().getEngineUri());
            EPServiceProvider engine = getNoCreateEngine(engineURI);
            if (engine == null) {
                String message = "Engine uri '" + engineURI + "' has not yet been allocated";
                response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.ENGINE_NOT_ALLOCATED));
                return responseDoc;
            }

            String deploymentId = deployDocument.getDeploy().getDeploymentId();

            try {
                engine.getEPAdministrator().getDeploymentAdmin().deploy(deploymentId, null);
            }
            catch (DeploymentException e) {
                String message = "Exception undeploying and removing deployment by id '" + deploymentId + "' " + e.getMessage();
                response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.RUNTIME));
                return responseDoc;
            }
            response.setStatus(getStatusSuccess());
        }
        catch (RuntimeException ex) {
            String message = logRequestGetRuntimeMsg(deployDocument, ex);
            log.error(message, ex);
            response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.RUNTIME, ex));
        }
        return responseDoc;
    }

    /**
     * Reads all current rows of one statement and returns them in binary form: version short,
     * true, then the marshalled events. On failure it returns version, false, message and error
     * code string. A missing engine or statement is reported in that failure layout rather than as
     * XML.
     */
    private byte[] handleIterate(IterateStatementDocument iterateDocument) {
        FastByteArrayStoreOutputStream buf = new FastByteArrayStoreOutputStream();

        try {
            String stmtName = iterateDocument.getIterateStatement().getName();
            String engineURI = iterateDocument.getIterateStatement().getEngineUri();
            EPServiceProviderSPI engine = getNoCreateEngine(engineURI);
            if (engine == null) {
                String message = "Engine uri '" + engineURI + "' has not yet been allocated";
                log.error(message);
                writeFailedStatus(buf, ControlBusMessageListener.STATEMENT_ITERATE_REPLY_VERSION, message, ControlBusErrorCode.ENGINE_NOT_ALLOCATED, null);
                return buf.getByteArrayFast();
            }
            EPStatement stmt = engine.getEPAdministrator().getStatement(stmtName);
            if (stmt == null) {
                String message = "Statement by name '" + stmtName + "' cannot be found for engine uri '" + engineURI + "'";
                log.error(message);
                writeFailedStatus(buf, ControlBusMessageListener.STATEMENT_ITERATE_REPLY_VERSION, message, ControlBusErrorCode.STATEMENT_NOT_FOUND, null);
                return buf.getByteArrayFast();
            }
            // The serializer is built from the statement's event type, so the marshalled rows
            // follow the statement's current output schema.
            EventByteSerializer serializer = new EventByteSerializer(stmt.getEventType());

            ArrayDeque<EventBean> list = new ArrayDeque<EventBean>();
            // The safe iterator must be closed to release the statement's lock. The finally block
            // does this even when reading a row throws.
            SafeIterator<EventBean> iterator = stmt.safeIterator();
            try {
                while (iterator.hasNext()) {
                    list.add(iterator.next());
                }
            }
            finally {
                iterator.close();
            }

            // The success header is written only after all rows are collected. An error while
            // iterating therefore reaches the catch with buf still empty, and the failure status
            // is then the only content.
            buf.writeShort(ControlBusMessageListener.STATEMENT_ITERATE_REPLY_VERSION);
            buf.writeBoolean(true);
            PublisherHelper.marshalIterator(buf, list, serializer);
            return buf.getByteArrayFast();
        }
        catch (RuntimeException ex) {
            String message = logRequestGetRuntimeMsg(iterateDocument, ex);
            log.error(message, ex);
            writeFailedStatus(buf, ControlBusMessageListener.STATEMENT_ITERATE_REPLY_VERSION, message, ControlBusErrorCode.RUNTIME, ex);
        }
        return buf.getByteArrayFast();
    }

    /**
     * Runs an EPL on-demand query and returns the rows in binary form: version short, true, the
     * XML text of the result's property definitions, then the events. Query execution errors are
     * reported in the failure layout with the engine's message.
     */
    private byte[] handleOnDemandQuery(OnDemandQueryDocument queryDocument) {
        FastByteArrayStoreOutputStream buf = new FastByteArrayStoreOutputStream();

        try {
            String engineURI = queryDocument.getOnDemandQuery().getEngineUri();
            EPServiceProviderSPI engine = getNoCreateEngine(engineURI);
            if (engine == null) {
                String message = "Engine uri '" + engineURI + "' has not yet been allocated";
                log.error(message);
                writeFailedStatus(buf, ControlBusMessageListener.ON_DEMAND_REPLY_VERSION, message, ControlBusErrorCode.ENGINE_NOT_ALLOCATED, null);
                return buf.getByteArrayFast();
            }
            String epl = queryDocument.getOnDemandQuery().getEpl();
            // maxRows stays null when the request omits it. That null is passed to the event
            // marshaller unchanged.
            Integer maxRows = null;
            if (queryDocument.getOnDemandQuery().isSetMaxRows()) {
                maxRows = queryDocument.getOnDemandQuery().getMaxRows();
            }
            if (log.isDebugEnabled()) {
                log.debug("Running query '" + epl + "' with max rows " + maxRows);
            }
            EPOnDemandQueryResult queryResult;
            try {
                // Each call executes the EPL from scratch; nothing is prepared or cached between
                // requests.
                queryResult = engine.getEPRuntime().executeQuery(epl);
            }
            catch (RuntimeException ex) {
                String message = "Error executing query '" + epl + "' :" + ex.getMessage();
                log.error(message, ex);
                writeFailedStatus(buf, ControlBusMessageListener.ON_DEMAND_REPLY_VERSION, message, ControlBusErrorCode.RUNTIME, ex);
                return buf.getByteArrayFast();
            }

            EventByteSerializer serializer = new EventByteSerializer(queryResult.getEventType());
            buf.writeShort(ControlBusMessageListener.ON_DEMAND_REPLY_VERSION);
            buf.writeBoolean(true);

            // The property list of the result type is sent as an XML string ahead of the rows, so
            // a client can read columns without knowing the event type in advance.
            Definition def = Definition.Factory.newInstance();
            def.setPropertyArray(EventAdapterUtil.getProperties((EventTypeSPI) queryResult.getEventType(), false));
            String definitionXML = def.xmlText();
            buf.writeString(definitionXML);

            PublisherHelper.marshalEvents(queryResult.getArray(), serializer, buf, maxRows);
            return buf.getByteArrayFast();
        }
        catch (RuntimeException ex) {
            String message = logRequestGetRuntimeMsg(queryDocument, ex);
            log.error(message, ex);
            writeFailedStatus(buf, ControlBusMessageListener.ON_DEMAND_REPLY_VERSION, message, ControlBusErrorCode.RUNTIME, ex);
        }
        return buf.getByteArrayFast();
    }

    /**
     * Asks the directory service for a new session id for the client's connection string. The
     * reply carries that id and the configured session expiry in milliseconds, which tells the
     * client how often it must renew.
     */
    private XmlObject handleCreateSession(CreateSessionDocument createSessionDocument)
    {
        CreateSessionResponseDocument doc = CreateSessionResponseDocument.Factory.newInstance();
        CreateSessionResponse response = doc.addNewCreateSessionResponse();

        try {
            String clientInfo = createSessionDocument.getCreateSession().getClientConnectionString();
            String sessionId = serviceContext.getDirectoryService().createSession(clientInfo);

            log.debug("Allocated session for client '" + clientInfo + "' as session id '" + sessionId + "'");
            Status status = response.addNewStatus();
            status.setStatus(true);

            CreateSessionResult result = response.addNewResult();
            result.setSessionId(sessionId);
            result.setSessionTimeoutMSec(serviceContext.getConfiguration().getSettings().getSessionMgmt().getExpiryMSec());
        }
        catch (RuntimeException ex) {
            String message = logRequestGetRuntimeMsg(createSessionDocument, ex);
            log.error(message, ex);
            response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.RUNTIME, ex));
        }
        return doc;
    }

    /**
     * Removes a session and stops publishing every resource the directory says the session held.
     * An unknown session id maps to SESSION_NOT_VALID rather than a runtime failure.
     */
    private XmlObject handleRemoveSession(RemoveSessionDocument removeSessionDocument)
    {
        RemoveSessionResponseDocument doc = RemoveSessionResponseDocument.Factory.newInstance();
        RemoveSessionResponse response = doc.addNewRemoveSessionResponse();

        try {
            String sessionId = removeSessionDocument.getRemoveSession().getSessionId();
            // removeSession returns the removed session together with the publisher descriptors
            // and resource ids it owned. null means the session was not known.
            Pair<SessionEntry, List<Pair<PublisherResourceDescriptor, Integer>>> removed = serviceContext.getDirectoryService().removeSession(sessionId);
            if (removed == null) {
                String message = "Removing session id '" + sessionId + "' - the session is not known at this time";
                log.debug(message);
                response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.SESSION_NOT_VALID));
                return doc;
            }
            log.debug("Removed session for client '" + removed.getFirst().getClientInfo() + "' session id '" + sessionId + "'");

            // Each returned resource id is removed from the publisher. This stops publishing for
            // the resources the directory handed back.
            for (Pair<PublisherResourceDescriptor, Integer> resourceRemoved : removed.getSecond()) {
                serviceContext.getPublisherService().removePublished(resourceRemoved.getSecond());
            }

            response.setStatus(getStatusSuccess());
        }
        catch (RuntimeException ex) {
            String message = logRequestGetRuntimeMsg(removeSessionDocument, ex);
            log.error(message, ex);
            response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.RUNTIME, ex));
        }
        return doc;
    }

    /**
     * Extends the life of a session in the directory service. An unknown or expired session id is
     * reported as SESSION_NOT_VALID, and success is set only after the renew call completes
     * without an exception.
     */
    private XmlObject handleRenewSession(RenewSessionDocument renewSessionDocument)
    {
        RenewSessionResponseDocument doc = RenewSessionResponseDocument.Factory.newInstance();
        RenewSessionResponse response = doc.addNewRenewSessionResponse();

        try {
            String sessionId = renewSessionDocument.getRenewSession().getSessionId();
            try {
                serviceContext.getDirectoryService().renewSession(sessionId);
            }
            catch (SessionNotFoundException e) {
                String message = "Session not valid for session '" + sessionId + "'";
                response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.SESSION_NOT_VALID, e));
                log.debug(message);
                return doc;
            }
        }
        catch (RuntimeException ex) {
            String message = logRequestGetRuntimeMsg(renewSessionDocument, ex);
            log.error(message, ex);
            response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.RUNTIME, ex));
            return doc;
        }

        response.setStatus(getStatusSuccess());
        return doc;
    }

    /**
     * Lists the URIs of all engines currently registered with the provider manager, sorted without
     * regard to case.
     */
    private XmlObject handleGetEngineURIs()
    {
        GetEngineURIListResponseDocument doc = GetEngineURIListResponseDocument.Factory.newInstance();
        GetEngineURIListResponse response = doc.addNewGetEngineURIListResponse();

        try {
            response.setStatus(getStatusSuccess());
            GetEngineURIListResult result = response.addNewResult();
            // The URIs are copied into a modifiable list so they can be sorted.
            List<String> uris = new ArrayList<String>(Arrays.asList(EPServiceProviderManager.getProviderURIs()));
            // Upper-cases both sides before comparing, so for example b, A and c sort as A, b, c.
            Collections.sort(uris, new Comparator<String>() {
                public int compare(String o1, String o2) {
                    return o1.toUpperCase().compareTo(o2.toUpperCase());
                }
            });
            for (String uri : uris) {
                result.addEngineUri(uri);
            }
        }
        catch (RuntimeException ex) {
            String message = logRequestGetRuntimeMsg("getEngineURIs", ex);
            log.error(message, ex);
            response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.RUNTIME, ex));
        }
        return doc;
    }

    /**
     * Copies the realtime and now flags. Pattern and uniqueness identity are optional and are set
     * only when non-null, so unset values are left out of the XML.
     */
    private void mapIterate(LogicalResourceIterate iterate, Iterate i) {
        i.setRealtime(iterate.isRealtime());
        i.setNow(iterate.isIterateNow());
        if (iterate.getIteratePattern() != null) {
            i.setPattern(iterate.getIteratePattern());
        }
        if (iterate.getUniquenessIdentity() != null) {
            i.setUniquenessIdentity(iterate.getUniquenessIdentity());
        }
    }

    /**
     * Create a statement in an engine.
     * @param request request
     * @return reponse
     */
    private XmlObject handleCreateStatement(CreateStatementDocument request) {
        // Creates one EPL or pattern statement on the named engine. Status is success unless the
        // engine is missing or something unexpected is thrown; a statement that fails to compile
        // is reported through the result message, and only a successful create fills in the
        // statement name.
        CreateStatementResponseDocument doc = CreateStatementResponseDocument.Factory.newInstance();
        CreateStatementResponse response = doc.addNewCreateStatementResponse();

        try {
            response.setStatus(getStatusSuccess());

            String engineURI = getNormalizedEngineURI(request.getCreateStatement().getEngineUri());
            EPServiceProvider engine = getNoCreateEngine(engineURI);
            if (engine == null) {
                String message = "Engine uri '" + engineURI + "' has not yet been allocated";
                response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.ENGINE_NOT_ALLOCATED));
                return doc;
            }
            CreateStatementResult result = response.addNewResult();

            EPStatementSPI stmt = null;
            try {
                String epl = request.getCreateStatement().getExpression();
                // A non-blank description is turned into a leading @Description annotation.
                // Backslashes are doubled first and quotes escaped second, so the backslashes
                // added for quotes are not doubled again. For example, a description of say "hi"
                // becomes @Description("say \"hi\"") followed by the expression.
                if (request.getCreateStatement().getDescription() != null && request.getCreateStatement().getDescription().trim().length() != 0) {
                    epl = "@Description(\"" + request.getCreateStatement().getDescription().replace("\\", "\\\\").replace("\"", "\\\"") + "\") " + epl;
                }
                // A blank or missing name is passed as null, so the engine assigns a statement
                // name itself.
                String name = null;
                if (request.getCreateStatement().getName() != null && request.getCreateStatement().getName().trim().length() != 0) {
                    name = request.getCreateStatement().getName();
                }
                // isPattern selects createPattern, which takes only the pattern text. Otherwise
                // the expression is created as full EPL.
                if (request.getCreateStatement().getIsPattern()) {
                    stmt = (EPStatementSPI) engine.getEPAdministrator().createPattern(epl, name);
                }
                else {
                    stmt = (EPStatementSPI) engine.getEPAdministrator().createEPL(epl, name);
                }
            }
            catch (EPStatementSyntaxException ex) {
                // Syntax and all other compile or start errors only set the result message. Status
                // stays success, so clients must check both the message and the name.
                result.setMessage(ex.getMessage());
            }
            catch (Exception ex) {
                result.setMessage(ex.getMessage());
            }

            // stmt is non-null only when creation succeeded. The name returned is the one the
            // engine actually assigned.
            if (stmt != null) {
                result.setName(stmt.getName());
            }
        }
        catch (RuntimeException ex) {
            String message = logRequestGetRuntimeMsg(request, ex);
            log.error(message, ex);
            response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.RUNTIME, ex));
        }
        return doc;
    }

    /**
     * Moves a named statement to the requested state on the named engine. Errors from destroy,
     * start or stop map to STATEMENT_INVALID_TRANSITION, and on success the requested state text
     * is echoed back in the result.
     */
    private XmlObject handleTransitionStatement(TransitionStatementDocument request) {
        TransitionStatementResponseDocument doc = TransitionStatementResponseDocument.Factory.newInstance();
        TransitionStatementResponse response = doc.addNewTransitionStatementResponse();

        try {
            response.setStatus(getStatusSuccess());

            String engineURI = getNormalizedEngineURI(request.getTransitionStatement().getEngineUri());
            EPServiceProvider engine = getNoCreateEngine(engineURI);
            if (engine == null) {
                String message = "Engine uri '" + engineURI + "' has not yet been allocated";
                response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.ENGINE_NOT_ALLOCATED));
                return doc;
            }

            String stmtName = request.getTransitionStatement().getName();
            EPStatementSPI stmt = (EPStatementSPI) engine.getEPAdministrator().getStatement(stmtName);
            if (stmt == null) {
                String message = "Statement by name '" + stmtName + "' cannot be found for engine uri '" + engineURI + "'";
                response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.STATEMENT_NOT_FOUND));
                return doc;
            }

            String targetState = request.getTransitionStatement().getState();
            try {
                // The target is trimmed and upper-cased before it is compared with the enum names,
                // so values such as started or " Stopped " match.
                if (targetState.trim().toUpperCase().equals(EPStatementState.DESTROYED.toString())) {
                    stmt.destroy();
                }
                else if (targetState.trim().toUpperCase().equals(EPStatementState.STARTED.toString())) {
                    stmt.start();
                }
                else if (targetState.trim().toUpperCase().equals(EPStatementState.STOPPED.toString())) {
                    stmt.stop();
                }
            }
            catch (Exception ex) {
                String message = "Could not transition statement '" + stmtName + "' to '" + targetState + "': " + ex.getMessage();
                response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.STATEMENT_INVALID_TRANSITION, ex));
                return doc;
            }

            TransitionStatementResult result = response.addNewResult();
            result.setState(targetState);
        }
        catch (RuntimeException ex) {
            String message = logRequestGetRuntimeMsg(request, ex);
            log.error(message, ex);
            response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.RUNTIME, ex));
        }
        return doc;
    }

    /**
     * Returns an engine only if one is already registered under the normalized URI; otherwise it
     * returns null. It scans getProviderURIs rather than calling getProvider with the URI, because
     * getProvider would create and register a new engine for an unknown URI. The comparison is
     * exact and case-sensitive.
     */
    private EPServiceProviderSPI getNoCreateEngine(String engineURI) {
        engineURI = getNormalizedEngineURI(engineURI);
        for (String uriExist : EPServiceProviderManager.getProviderURIs()) {
            if (uriExist.equals(engineURI)) {
                return (EPServiceProviderSPI) EPServiceProviderManager.getProvider(uriExist);
            }
        }
        return null;
    }

    /**
     * A null, empty or whitespace-only URI becomes default. Any other value is returned untrimmed,
     * so " abc " does not match an engine named abc.
     */
    private String getNormalizedEngineURI(String uri) {
        if (uri == null || uri.trim().length() == 0) {
            return "default";
        }
        return uri;
    }

    /**
     * Lists the statements of the named engine, optionally filtered. A filter text that compiles
     * as a statement filter expression is evaluated against each statement. One that does not
     * compile falls back to a case-insensitive substring search over name, EPL text and state.
     */
    private XmlObject handleGetStatements(GetStatementsDocument getStatementsDocument)
    {
        GetStatementsResponseDocument doc = GetStatementsResponseDocument.Factory.newInstance();
        GetStatementsResponse response = doc.addNewGetStatementsResponse();

        String engineURI = getStatementsDocument.getGetStatements().getEngineUri();
        EPServiceProviderSPI engine = getNoCreateEngine(engineURI);
        if (engine == null) {
            String message = "Engine uri '" + engineURI + "' has not yet been allocated";
            response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.ENGINE_NOT_ALLOCATED));
            return doc;
        }

        ExprNode filterExpr = null;
        boolean isUseFilter = false;
        String filterExprStr = getStatementsDocument.getGetStatements().getFilterExpr();
        if (filterExprStr != null && filterExprStr.trim().length() != 0) {
            isUseFilter = true;
            Pair<ExprNode, String> statementExprNode = GeneralExpressionUtil.compileValidateStatementFilterExpr(engine, filterExprStr);
            // A null second element means the filter compiled without error. Otherwise filterExpr
            // stays null, which selects the substring fallback below.
            if (statementExprNode.getSecond() == null) {
                filterExpr = statementExprNode.getFirst();
            }
        }

        try {
            response.setStatus(getStatusSuccess());
            GetStatementsResult result = response.addNewResult();

            String[] statementNames = engine.getEPAdministrator().getStatementNames();
            for (String statementName : statementNames) {
                EPStatement epStmt = engine.getEPAdministrator().getStatement(statementName);
                if (epStmt != null) {
                    if (isUseFilter) {
                        if (filterExpr != null) {
                            if (!GeneralExpressionUtil.evaluateStatement(filterExpr, epStmt)) {
                                continue;
                            }
                        }
                        else {
                            // Fallback search: for example, a filter of "ORDER" matches a
                            // statement named OrderStream, any statement whose text contains
                            // order, or a state name containing it. Case is ignored because the
                            // search string and the fields are all lower-cased.
                            boolean match = false;
                            String searchString = filterExprStr.toLowerCase();
                            if (epStmt.getName() != null && epStmt.getName().toLowerCase().contains(searchString)) {
                                match = true;
                            }
                            if (!match) {
                                if (epStmt.getText() != null && epStmt.getText().toLowerCase().contains(searchString)) {
                                    match = true;
                                }
                                if (epStmt.getState() != null && epStmt.getState().toString().toLowerCase().contains(searchString)) {
                                    match = true;
                                }
                            }
                            if (!match) {
                                continue;
                            }
                        }
                    }

                    Statement stmt = result.addNewStatement();
                    stmt.setName(statementName);
                    stmt.setExpression(epStmt.getText());
                    stmt.setState(epStmt.getState().toString());
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(epStmt.getTimeLastStateChange());
                    stmt.setLastStateChange(cal);

                    EPStatementSPI spi = (EPStatementSPI) epStmt;
                    // The statement type and the expression without annotations come from the
                    // engine's SPI view, which the public EPStatement does not expose.
                    stmt.setType(spi.getStatementMetadata().getStatementType().toString());
                    if (spi.getExpressionNoAnnotations() != null) {
                        stmt.setExprShort(spi.getExpressionNoAnnotations());
                    }

                    String description = getDescriptionFromAnnotations(epStmt.getAnnotations());
                    if (description != null) {
                        stmt.setDescription(description);
                    }

                    // @Name and @Description are excluded here because name and description
                    // already have their own elements.
                    stmt.setAnnotations(toStringAnnotations(epStmt.getAnnotations(), false));
                }
            }
        }
        catch (RuntimeException ex) {
            String message = logRequestGetRuntimeMsg(getStatementsDocument, ex);
            log.error(message, ex);
            response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.RUNTIME, ex));
        }
        return doc;
    }

    private String getDescriptionFromAnnotations(Annotation[] annotations) {
        if (annotations != null && annotations.length != 0) {
            for (int j = 0; j < annotations.length; j++) {
                Annotation anno = annotations[j];
                if (anno instanceof Description) {
                    return ((Description) anno).value();
                }
            }
        }
        return null;
    }

    /**
     * Compiles every matching statement into a serialized object model and returns them in binary
     * form: version, true, the count and names of all named windows, then the count and marshalled
     * rows of the models. An invalid filter is rejected with FILTER_EXPRESSION_NOT_VALID, unlike
     * GetStatements, which falls back to substring search.
     */
    private byte[] handleGetStatementsSODA(GetStatementsSODADocument getStatementsSODADocument) {

        FastByteArrayStoreOutputStream buf = new FastByteArrayStoreOutputStream();
        String engineURI = getStatementsSODADocument.getGetStatementsSODA().getEngineUri();
        EPServiceProviderSPI engine = getNoCreateEngine(engineURI);
        if (engine == null) {
            String message = "Engine uri '" + engineURI + "' has not yet been allocated";
            writeFailedStatus(buf, GET_STATEMENTS_SODA_REPLY_VERSION, message, ControlBusErrorCode.ENGINE_NOT_ALLOCATED, null);
            return buf.getByteArrayFast();
        }

        try {
            ExprNode filterExpr = null;
            String filterExprStr = getStatementsSODADocument.getGetStatementsSODA().getFilterExpr();
            if (filterExprStr != null && filterExprStr.trim().length() != 0) {
                Pair<ExprNode, String> statementExprNode = GeneralExpressionUtil.compileValidateStatementFilterExpr(engine, filterExprStr);
                if (statementExprNode.getSecond() != null) {
                    String message = "Invalid filter expression: " + statementExprNode.getSecond() + " for expression [" + filterExprStr + "]";
                    writeFailedStatus(buf, GET_STATEMENTS_SODA_REPLY_VERSION, message, ControlBusErrorCode.FILTER_EXPRESSION_NOT_VALID, null);
                    return buf.getByteArrayFast();
                }
                filterExpr = statementExprNode.getFirst();
            }

            buf.writeShort(GET_STATEMENTS_SODA_REPLY_VERSION);
            buf.writeBoolean(true);

            List<StatementObjectModelVO> models = new ArrayList<StatementObjectModelVO>();
            String[] statementNames = engine.getEPAdministrator().getStatementNames();
            for (String statementName : statementNames) {
                EPStatement epStmt = engine.getEPAdministrator().getStatement(statementName);
                EPStatementSPI spi = (EPStatementSPI) epStmt;
                if (epStmt == null) {
                    continue;
                }

                // A null filter accepts every statement. Otherwise the compiled filter decides per
                // statement.
                if (filterExpr == null || GeneralExpressionUtil.evaluateStatement(filterExpr, epStmt)) {

                    try {
                        String stmtText = epStmt.getText();
                        boolean isPattern = false;
                        // Pattern statements are wrapped as a select over the pattern so
                        // compileEPL can parse them. For example, a pattern every A without
                        // annotations becomes select * from pattern[every A]. Annotations,
                        // including name and description, are put back in front of the wrapped
                        // form.
                        if (epStmt.isPattern()) {
                            if (epStmt.getAnnotations() == null || epStmt.getAnnotations().length == 0) {
                                stmtText = "select * from pattern[" + spi.getText() + "]";
                            }
                            else {
                                stmtText = toStringAnnotations(epStmt.getAnnotations(), true) + " " + "select * from pattern[" + spi.getExpressionNoAnnotations() + "]";
                            }
                            isPattern = true;
                        }

                        // compileEPL only builds an object model from the text; it does not create
                        // a statement. The model is serialized so it can be sent over the bus.
                        EPStatementObjectModel model = engine.getEPAdministrator().compileEPL(stmtText);
                        String description = getDescriptionFromAnnotations(epStmt.getAnnotations());
                        byte[] serialized = ObjectDeSerializer.serialize(model);
                        models.add(new StatementObjectModelVO(epStmt.getName(), epStmt.getText(), spi.getExpressionNoAnnotations(),
                                description, isPattern, spi.isNameProvided(), serialized));
                    }
                    catch (RuntimeException ex) {
                        // A statement whose text cannot be compiled is logged and left out, so the
                        // model count can be smaller than the number of statements.
                        log.warn("Exception creating statement model from statement '" + epStmt.getName() + "' expression '" + epStmt.getText() + "' : " + ex.getMessage(), ex);
                    }
                }
            }

            // All named windows are listed whether or not they match the filter.
            String[] namedWindows = engine.getServicesContext().getNamedWindowService().getNamedWindows();
            buf.writeInt(namedWindows.length);
            for (String namedWindow : namedWindows) {
                buf.writeString(namedWindow);
            }

            // The model count is written only after the loop, because statements that failed to
            // compile are not known until then.
            buf.writeInt(models.size());
            for (StatementObjectModelVO row : models) {
                marshal(row, buf);
            }

            return buf.getByteArrayFast();
        }
        catch (RuntimeException ex) {
            String message = logRequestGetRuntimeMsg(getStatementsSODADocument, ex);
            log.error(message, ex);
            writeFailedStatus(buf, ControlBusMessageListener.GET_STATEMENTS_SODA_REPLY_VERSION, message, ControlBusErrorCode.RUNTIME, ex);
        }
        return buf.getByteArrayFast();
    }

    /**
     * Compiles one EPL text into an object model without creating a statement. A compile error is
     * returned inside a success reply: version, true, the error message, then line and column
     * ints. The marshalled model follows only when the message is null.
     */
    private byte[] handleCompileEPL(CompileEPLDocument request) {
        FastByteArrayStoreOutputStream buf = new FastByteArrayStoreOutputStream();
        String engineURI = request.getCompileEPL().getEngineUri();
        EPServiceProviderSPI engine = getNoCreateEngine(engineURI);
        if (engine == null) {
            String message = "Engine uri '" + engineURI + "' has not yet been allocated";
            writeFailedStatus(buf, ControlBusMessageListener.COMPILE_EPL_REPLY_VERSION, message, ControlBusErrorCode.ENGINE_NOT_ALLOCATED, null);
            return buf.getByteArrayFast();
        }

        try {
            String epl = request.getCompileEPL().getEpl();
            String message = null;
            int line = 0;
            int col = 0;
            EPStatementObjectModel model = null;
            try {
                model = engine.getEPAdministrator().compileEPL(epl);
            }
            catch (Exception ex) {
                // The compile error is kept only as its message text. Execution then continues to
                // write a success header with that message.
                message = ex.getMessage();
            }

            StatementObjectModelVO vo = null;
            if (model != null) {
                byte[] serialized = ObjectDeSerializer.serialize(model);
                // The value object carries only the EPL and the model bytes. Name, description and
                // the pattern and name flags have no meaning for free-standing EPL.
                vo = new StatementObjectModelVO(null, epl, null, null, false, false, serialized);
            }

            buf.writeShort(ControlBusMessageListener.COMPILE_EPL_REPLY_VERSION);
            buf.writeBoolean(true);
            buf.writeString(message);
            buf.writeInt(line);
            buf.writeInt(col);

            // The model row is written only when compilation succeeded. A reader must check the
            // message string before reading further.
            if (message == null) {
                marshal(vo, buf);
            }

        }
        catch (EPStatementSyntaxException ex) {
            String message = "Error compiling statement: " + ex.getMessage();
            writeFailedStatus(buf, ControlBusMessageListener.COMPILE_EPL_REPLY_VERSION, message, ControlBusErrorCode.INVALID_EPL, ex);
        }
        catch (RuntimeException ex) {
            String message = logRequestGetRuntimeMsg(request, ex);
            log.error(message, ex);
            writeFailedStatus(buf, ControlBusMessageListener.COMPILE_EPL_REPLY_VERSION, message, ControlBusErrorCode.RUNTIME, ex);
        }
        return buf.getByteArrayFast();
    }

    /**
     * Compiles a single expression to its SODA form. The reply is version, true, the error message
     * or null, two zero ints, and then, only on success, the serialized expression object written
     * straight into the buffer.
     */
    private byte[] handleCompileExpression(CompileExpressionDocument request) {
        FastByteArrayStoreOutputStream buf = new FastByteArrayStoreOutputStream();
        String engineURI = request.getCompileExpression().getEngineUri();
        EPServiceProviderSPI engine = getNoCreateEngine(engineURI);
        if (engine == null) {
            String message = "Engine uri '" + engineURI + "' has not yet been allocated";
            writeFailedStatus(buf, ControlBusMessageListener.COMPILE_EXPRESSION_REPLY_VERSION, message, ControlBusErrorCode.ENGINE_NOT_ALLOCATED, null);
            return buf.getByteArrayFast();
        }

        try {
            String expressionText = request.getCompileExpression().getExpression();
            EPAdministratorSPI spi = (EPAdministratorSPI) engine.getEPAdministrator();

            Expression expression = null;
            EPException exception = null;
            try {
                // compileExpressionToSODA is reached through the administrator's SPI. Its
                // EPException is captured instead of being thrown, so a bad expression still gets
                // a success header.
                expression = spi.compileExpressionToSODA(expressionText);
            }
            catch (EPException ex) {
                exception = ex;
            }

            buf.writeShort(ControlBusMessageListener.COMPILE_EXPRESSION_REPLY_VERSION);
            buf.writeBoolean(true);
            buf.writeString(exception==null?null:exception.getMessage());
            buf.writeInt(0);
            buf.writeInt(0);

            if (expression != null) {
                ObjectDeSerializer.serialize(expression, buf);
            }
        }
        catch (EPStatementSyntaxException ex) {
            String message = "Error compiling expression: " + ex.getMessage();
            writeFailedStatus(buf, ControlBusMessageListener.COMPILE_EXPRESSION_REPLY_VERSION, message, ControlBusErrorCode.INVALID_EPL, ex);
        }
        catch (RuntimeException ex) {
            String message = logRequestGetRuntimeMsg(request, ex);
            log.error(message, ex);
            writeFailedStatus(buf, ControlBusMessageListener.COMPILE_EXPRESSION_REPLY_VERSION, message, ControlBusErrorCode.RUNTIME, ex);
        }
        return buf.getByteArrayFast();
    }

    /**
     * Writes one statement model row in a fixed order: name, EPL, EPL without annotations,
     * description, the pattern flag and the name-provided flag. These are followed by the
     * serialized model as an int length and then the raw bytes. Readers must consume the fields in
     * exactly this order.
     */
    private void marshal(StatementObjectModelVO row, FastByteArrayStoreOutputStream buf) {
        buf.writeString(row.getStatementName());
        buf.writeString(row.getEplExpression());
        buf.writeString(row.getEplExpressionNoAnnotation());
        buf.writeString(row.getDescription());
        buf.writeBoolean(row.isPattern());
        buf.writeBoolean(row.isNameProvided());

        byte[] result = row.getModelBytes();
        buf.writeInt(result.length);
        buf.writeFast(result);
    }

    /**
     * Returns one statement's details: engine URI, text, name, last state change time, pattern
     * flag, state, type, description, every annotation as text, and the property definitions of
     * its output event type. A missing engine or statement is reported with its own error code.
     */
    private XmlObject handleGetStatementDetail(GetStatementDetailDocument getStatementDetailDocument)
    {
        GetStatementDetailResponseDocument doc = GetStatementDetailResponseDocument.Factory.newInstance();
        GetStatementDetailResponse response = doc.addNewGetStatementDetailResponse();

        try {
            String stmtName = getStatementDetailDocument.getGetStatementDetail().getName();
            String engineURI = getStatementDetailDocument.getGetStatementDetail().getEngineUri();
            EPServiceProviderSPI engine = getNoCreateEngine(engineURI);
            if (engine == null) {
                String message = "Engine uri '" + engineURI + "' has not yet been allocated";
                response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.ENGINE_NOT_ALLOCATED));
                return doc;
            }
            EPStatement stmt = engine.getEPAdministrator().getStatement(stmtName);
            if (stmt == null) {
                String message = "Statement by name '" + stmtName + "' cannot be found for engine uri '" + engineURI + "'";
                response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.STATEMENT_NOT_FOUND));
                return doc;
            }
            response.setStatus(getStatusSuccess());
            GetStatementDetailResult result = response.addNewResult();
            StatementDetail detail = result.addNewStatementDetail();
            detail.setEngineUri(engine.getURI());
            detail.setExpression(stmt.getText());
            detail.setName(stmt.getName());
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(stmt.getTimeLastStateChange());
            detail.setLastChangeState(cal);
            detail.setPattern(stmt.isPattern());
            detail.setState(stmt.getState().toString());

            // This loop does not stop at the first @Description, so when a statement carries
            // several, the last one found is reported. getDescriptionFromAnnotations returns the
            // first instead.
            String description = null;
            if (stmt.getAnnotations() != null) {
                for (Annotation anno : stmt.getAnnotations()) {
                    if (anno instanceof Description) {
                        description = ((Description) anno).value();
                    }
                }
            }

            if (description != null) {
                detail.setDescription(description);
            }

            EPStatementSPI spi = (EPStatementSPI) stmt;
            detail.setType(spi.getStatementMetadata().getStatementType().toString());

            // Unlike the statement list, the detail keeps every annotation, @Name and @Description
            // included, each as its own toString text.
            if (stmt.getAnnotations() != null) {
                for (Annotation annotation : stmt.getAnnotations()) {
                    com.espertech.esper.servicexml.Annotation anno = detail.addNewAnnotation();
                    anno.setToString(annotation.toString());
                }
            }

            EventType type = stmt.getEventType();
            detail.addNewDefinition().setPropertyArray(EventAdapterUtil.getProperties((EventTypeSPI) type, false));
        }
        catch (RuntimeException ex) {
            String message = logRequestGetRuntimeMsg(getStatementDetailDocument, ex);
            log.error(message, ex);
            response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.RUNTIME, ex));
        }
        return doc;
    }

    /**
     * Lists every named window of the engine with its event type properties, the row count of its
     * default instance, the EPL that created it and that statement's name. A window whose
     * processor cannot be fetched is logged and skipped instead of failing the whole reply.
     */
    private XmlObject handleGetNamedWindows(GetNamedWindowsDocument getNamedWindowsDocument)
    {
        GetNamedWindowsResponseDocument doc = GetNamedWindowsResponseDocument.Factory.newInstance();
        GetNamedWindowsResponse response = doc.addNewGetNamedWindowsResponse();

        try {
            String engineURI = getNamedWindowsDocument.getGetNamedWindows().getEngineUri();
            EPServiceProviderSPI engine = getNoCreateEngine(engineURI);
            if (engine == null) {
                String message = "Engine uri '" + engineURI + "' has not yet been allocated";
                response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.ENGINE_NOT_ALLOCATED));
                return doc;
            }
            response.setStatus(getStatusSuccess());
            GetNamedWindowsResult result = response.addNewResult();

            String[] namedWindows = engine.getNamedWindowService().getNamedWindows();
            for (String window : namedWindows) {
                NamedWindowProcessor processor;
                try {
                    processor = engine.getNamedWindowService().getProcessor(window);
                }
                catch (Exception ex) {
                    log.warn("Error getting processor for named window:" + window, ex);
                    continue;
                }
                NamedWindow namedWindow = result.addNewNamedWindow();
                EventType type = processor.getNamedWindowType();
                namedWindow.setEngineUri(engine.getURI());
                namedWindow.setName(window);
                namedWindow.setCount(processor.getProcessorRowCountDefaultInstance());
                namedWindow.setEpl(processor.getEplExpression());
                namedWindow.setStmtName(processor.getStatementName());
                namedWindow.addNewDefinition().setPropertyArray(EventAdapterUtil.getProperties((EventTypeSPI) type, false));
            }
        }
        catch (RuntimeException ex) {
            String message = logRequestGetRuntimeMsg(getNamedWindowsDocument, ex);
            log.error(message, ex);
            response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.RUNTIME, ex));
        }
        return doc;
    }

    /**
     * Returns the current value, as text, and the type of every variable in the named engine.
     */
    private XmlObject handleGetVariables(GetVariablesDocument getVariablesDocument)
    {
        GetVariablesResponseDocument doc = GetVariablesResponseDocument.Factory.newInstance();
        GetVariablesResponse response = doc.addNewGetVariablesResponse();

        try {
            String engineURI = getVariablesDocument.getGetVariables().getEngineUri();
            EPServiceProviderSPI engine = getNoCreateEngine(engineURI);
            if (engine == null) {
                String message = "Engine uri '" + engineURI + "' has not yet been allocated";
                response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.ENGINE_NOT_ALLOCATED));
                return doc;
            }
            response.setStatus(getStatusSuccess());

            GetVariablesResult result = response.addNewResult();
            result.setEngineUri(engine.getURI());
            Variables variablesEntry = result.addNewVariables();
            // A null filter set makes getVariables include every variable.
            getVariables(engine, variablesEntry, null);
        }
        catch (RuntimeException ex) {
            String message = logRequestGetRuntimeMsg(getVariablesDocument, ex);
            log.error(message, ex);
            response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.RUNTIME, ex));
        }
        return doc;
    }

    /**
     * Describes the engine's event types. Optionally this is limited to the requested type names,
     * and optionally it includes the writable and copyable flags.
     */
    private XmlObject handleGetEventTypeDetail(GetEventTypeDetailDocument getEventTypeDetailDocument)
    {
        GetEventTypeDetailResponseDocument doc = GetEventTypeDetailResponseDocument.Factory.newInstance();
        GetEventTypeDetailResponse response = doc.addNewGetEventTypeDetailResponse();

        try {
            String engineURI = getEventTypeDetailDocument.getGetEventTypeDetail().getEngineUri();
            EPServiceProviderSPI engine = getNoCreateEngine(engineURI);
            if (engine == null) {
                String message = "Engine uri '" + engineURI + "' has not yet been allocated";
                response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.ENGINE_NOT_ALLOCATED));
                return doc;
            }
            response.setStatus(getStatusSuccess());

            // The set is created only when at least one name is present. A request with no
            // typeName elements leaves it null, which means all types, rather than an empty set
            // that would match none.
            Set<String> typesIncluded = null;
            if ((getEventTypeDetailDocument.getGetEventTypeDetail().getTypeNames() != null) &&
                    (getEventTypeDetailDocument.getGetEventTypeDetail().getTypeNames().getTypeNameArray() != null))  {
                for (String name : getEventTypeDetailDocument.getGetEventTypeDetail().getTypeNames().getTypeNameArray()) {
                    if (typesIncluded == null) {
                        typesIncluded = new HashSet<String>();
                    }
                    typesIncluded.add(name);
                }
            }
            // The same flag also asks getEventTypes for writable and copyable details inside each
            // property definition.
            boolean displayWriteCopy = getEventTypeDetailDocument.getGetEventTypeDetail().getDisplayWriteCopy();

            GetEventTypeDetailResult result = response.addNewResult();
            result.setEngineUri(engine.getURI());
            EventTypes eventTypes = result.addNewEventTypes();
            getEventTypes(engine, eventTypes, typesIncluded, displayWriteCopy);
        }
        catch (RuntimeException ex) {
            String message = logRequestGetRuntimeMsg(getEventTypeDetailDocument, ex);
            log.error(message, ex);
            response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.RUNTIME, ex));
        }
        return doc;
    }

    /**
     * Looks up the physical publishing manifests for each requested resource and returns them in
     * one flat list. Each manifest is tagged with the num of the resource it came from, so the
     * requester can match results to its requests. A resource that cannot be resolved is logged
     * and contributes nothing.
     */
    private XmlObject handleGetResourceMetadata(GetResourceMetadataDocument getResourceMetadataDocument)
    {
        GetResourceMetadataResponseDocument doc = GetResourceMetadataResponseDocument.Factory.newInstance();
        // The resource array is read before the try, and the status is set to success up front.
        // The catch below only covers manifest lookup.
        Resource[] resources = getResourceMetadataDocument.getGetResourceMetadata().getResources().getResourceArray();

        GetResourceMetadataResponse response = doc.addNewGetResourceMetadataResponse();
        response.setStatus(getStatusSuccess());
        Manifests manifestsList = response.addNewResult().addNewManifests();

        try {
            List<Manifest> manifestOutput = new ArrayList<Manifest>();
            for (int i = 0; i < resources.length; i++) {
                Manifest[] manifests = getResourceManifests(resources[i]);
                if (manifests == null || manifests.length == 0) {
                    continue;
                }
                for (int j = 0; j < manifests.length; j++) {
                    // Copies the request's num onto every manifest of that resource. For example,
                    // resources numbered 1 and 2 with two and one manifests yield manifests tagged
                    // 1, 1, 2.
                    manifests[j].setNum(resources[i].getNum());
                    manifestOutput.add(manifests[j]);
                }
            }
            manifestsList.setManifestArray(manifestOutput.toArray(new Manifest[manifestOutput.size()]));
        }
        catch (RuntimeException ex) {
            String message = logRequestGetRuntimeMsg(getResourceMetadataDocument, ex);
            log.error(message, ex);
            response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.RUNTIME, ex));
        }
        return doc;
    }

    /**
     * Resolves the requested resource the same way a subscription does, then asks the publisher
     * service for its physical manifests and converts each one to XML. Returns null when the
     * resource cannot be resolved, which the caller treats as no manifests.
     */
    private Manifest[] getResourceManifests(Resource resource)
    {
        ResourceIdentDesc desc = getResource(resource);
        if (desc.getErrorMessage() != null) {
            log.error("No resource found for requested resource: " + desc.getErrorMessage() + " (" + desc.getErrorCode() + ")");
            return null;
        }

        PublisherResourceManifest[] publisherResourceManifests = serviceContext.getPublisherService().getPhysicalManifests(desc.getLogicalResourceRow(), desc.getPublisherLogicalResource());
        Manifest[] manifests = new Manifest[publisherResourceManifests.length];

        for (int i = 0; i < manifests.length; i++) {
            manifests[i] = Manifest.Factory.newInstance();
            XMLMapUtil.populate(publisherResourceManifests[i], manifests[i]);
        }

        return manifests;
    }

    /**
     * Appends one EventTypeDetail per engine event type, limited to typesIncluded when it is
     * non-null. For SPI types it adds metadata, super types and the names of the statements that
     * refer to the type. The built-in java.lang.Object type is always skipped.
     */
    private void getEventTypes(EPServiceProviderSPI engine, EventTypes eventTypes, Set<String> typesIncluded, boolean displayWriteCopy) {

        EventType[] allTypes = engine.getEventAdapterService().getAllTypes();
        for (EventType eventType : allTypes) {
            if (typesIncluded != null && !typesIncluded.contains(eventType.getName())) {
                continue;
            }
            if (eventType.getName().equals("java.lang.Object") ) {
                continue;
            }
            EventTypeDetail eventTypeDetail = eventTypes.addNewEventTypeDetail();
            eventTypeDetail.setName(eventType.getName());
            eventTypeDetail.setUnderlyingType(eventType.getUnderlyingType().getName());

            if (displayWriteCopy) {
                // A type counts as writable when the event adapter service returns a non-null set
                // of writable properties for it.
                eventTypeDetail.setWritable(engine.getEventAdapterService().getWriteableProperties(eventType) != null);
                // A type counts as copyable when it can supply a copy method for an empty property
                // list.
                eventTypeDetail.setCopyable(((EventTypeSPI) eventType).getCopyMethod(new String[0]) != null);
            }

            if (eventType instanceof EventTypeSPI) {
                EventTypeSPI eventTypeSPI = (EventTypeSPI) eventType;
                EventTypeMetadata metadata = eventTypeSPI.getMetadata();
                if (metadata.getOptionalApplicationType() != null) {
                    eventTypeDetail.setApplicationType(metadata.getOptionalApplicationType().toString());
                }
                eventTypeDetail.setTypeClass(metadata.getTypeClass().toString());
                eventTypeDetail.setConfigured(metadata.isApplicationConfigured());

                EventType[] superTypes = eventTypeSPI.getSuperTypes();
                if (superTypes != null && superTypes.length > 0) {
                    SuperTypesList superTypesList = eventTypeDetail.addNewSuperTypesList();
                    for (EventType superType : superTypes) {
                        superTypesList.addSuperType(superType.getName());
                    }
                }

                // Lists the statements that refer to the type by name. The element is added only
                // when there is at least one.
                Set<String> statementNames = engine.getStatementEventTypeRef().getStatementNamesForType(eventType.getName());
                if (statementNames != null && !statementNames.isEmpty()) {
                    ReferredByStmtList referredList = eventTypeDetail.addNewReferredByStmtList();
                    for (String name : statementNames) {
                        referredList.addReferredByStmt(name);
                    }
                }
            }

            eventTypeDetail.addNewDefinition().setPropertyArray(EventAdapterUtil.getProperties((EventTypeSPI) eventType, displayWriteCopy));
        }
    }

    /**
     * Sets one or more variables from their text values in two passes. The first pass checks every
     * name, type and value before any variable changes, so an unknown name or unparsable value
     * aborts with nothing set. The reply lists the new values of only the variables in the
     * request.
     */
    private XmlObject handleSetVariables(SetVariablesDocument setVariablesDocument)
    {
        SetVariablesResponseDocument doc = SetVariablesResponseDocument.Factory.newInstance();
        SetVariablesResponse response = doc.addNewSetVariablesResponse();

        try {
            String engineURI = setVariablesDocument.getSetVariables().getEngineUri();
            EPServiceProviderSPI engine = getNoCreateEngine(engineURI);
            if (engine == null) {
                String message = "Engine uri '" + engineURI + "' has not yet been allocated";
                response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.ENGINE_NOT_ALLOCATED));
                return doc;
            }
            response.setStatus(getStatusSuccess());

            VariableValue[] variableValueArr = setVariablesDocument.getSetVariables().getVariableValues().getVariableValueArray();
            Object[] valueToSet = new Object[variableValueArr.length];
            // Names are collected in a set, so a variable given twice is listed once in the reply.
            // Both values are still set in request order, so entries x=1 then x=2 leave x at 2.
            Set<String> variablesToSet = new HashSet<String>();
            for (int i = 0; i < variableValueArr.length; i++) {
                String variableName = variableValueArr[i].getName();
                variablesToSet.add(variableName);
                // A null type means the engine has no such variable, and the whole request stops
                // with VARIABLE_NOT_FOUND.
                Class type = ((EPRuntimeSPI)engine.getEPRuntime()).getVariableType(variableName);
                if (type == null) {
                    response.setStatus(getStatusFailed(false, "Failed to find variable by name '" + variableName + "'", ControlBusErrorCode.VARIABLE_NOT_FOUND));
                    return doc;
                }
                // An explicit null flag sets the variable to null and skips parsing, so the value
                // text is ignored.
                if (variableValueArr[i].isSetNull() && variableValueArr[i].getNull()) {
                    valueToSet[i] = null;
                    continue;
                }
                // The parser is chosen from the variable's declared class. A type without a
                // simple-type parser cannot be set from text and fails the request.
                SimpleTypeParser parser = SimpleTypeParserFactory.getParser(type);
                if (parser == null) {
                    response.setStatus(getStatusFailed(false, "Failed to find parser for type '" + type + "' for variable by name '" + variableName + "'", ControlBusErrorCode.RUNTIME));
                    return doc;
                }
                try {
                    valueToSet[i] = parser.parse(variableValueArr[i].getValueStr());
                } catch (RuntimeException ex) {
                    String message = "Failed to parse value '" + variableValueArr[i].getValueStr() + "' for variable '" + variableName + "' :" + ex.getMessage();
                    response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.RUNTIME, ex));
                    return doc;
                }
            }

            // set variables
            for (int i = 0; i < variableValueArr.length; i++) {
                String variableName = variableValueArr[i].getName();

                // Second pass: a failure here returns after the earlier variables in the request
                // have already been set, and those changes remain in place.
                try {
                    engine.getEPRuntime().setVariableValue(variableName, valueToSet[i]);
                } catch (RuntimeException ex) {
                    String message = "Failed to set value '" + valueToSet[i] + "' for variable '" + variableName + "' :" + ex.getMessage();
                    response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.RUNTIME, ex));
                    return doc;
                }
            }

            // The reply reads the values back from the engine, so it shows what was actually
            // stored.
            SetVariablesResult result = response.addNewResult();
            result.setEngineUri(engine.getURI());
            Variables variablesEntry = result.addNewVariables();
            getVariables(engine, variablesEntry, variablesToSet);
            return doc;
        }
        catch (RuntimeException ex) {
            String message = logRequestGetRuntimeMsg(setVariablesDocument, ex);
            log.error(message, ex);
            response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.RUNTIME, ex));
        }
        return doc;
    }

    /**
     * Pairs every variable value with its type and appends one entry each, limited to
     * variablesToSet when it is non-null. A null value is sent as the string null, and a variable
     * whose type cannot be found is skipped with a warning.
     */
    private void getVariables(EPServiceProvider engine, Variables variablesEntry, Set<String> variablesToSet) {

        Map<String, Object> variables = engine.getEPRuntime().getVariableValueAll();
        Map<String, Class> variableTypes = ((EPRuntimeSPI)engine.getEPRuntime()).getVariableTypeAll();

        for (Map.Entry<String, Object> variable : variables.entrySet()) {
            if (variablesToSet != null && !variablesToSet.contains(variable.getKey())) {
                continue;
            }

            Class type = variableTypes.get(variable.getKey());
            if (type == null) {
                log.warn("Variable type of variable '" + variable.getKey() + "' could not be determined");
                continue;
            }
            Variable variableEntry = variablesEntry.addNewVariable();

            variableEntry.setName(variable.getKey());
            if (variable.getValue() == null) {
                variableEntry.setValueStr("null");
            }
            else {
                variableEntry.setValueStr(variable.getValue().toString());
            }
            variableEntry.setType(type.getName());
        }
    }

    /**
     * Subscribes a session to a resource. It checks the session, resolves the resource, and reuses
     * both the publisher and the resource id when an equal logical resource is already published.
     * It then returns the subscription id, resource id, destination and, if there is one, the
     * manifest. Repeating the same request for the same session and resource returns the existing
     * subscription id.
     */
    private XmlObject handleAddSubscription(AddSubscriptionDocument subscribeDocument)
    {
        AddSubscriptionResponseDocument doc = AddSubscriptionResponseDocument.Factory.newInstance();
        AddSubscriptionResponse response = doc.addNewAddSubscriptionResponse();

        try {
            String sessionId = subscribeDocument.getAddSubscription().getSessionId();
            if (!serviceContext.getDirectoryService().isSession(sessionId)) {
                String message = "Session not valid for session '" + sessionId + "'";
                response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.SESSION_NOT_VALID));
                log.debug(message);
                return doc;
            }

            // Resolution can fail for a missing engine, statement or variable, or for an invalid
            // filter. Each failure comes back with its own error code.
            ResourceIdentDesc resourceIdentDesc = getResource(subscribeDocument.getAddSubscription().getResource());
            if (resourceIdentDesc.getErrorMessage() != null) {
                response.setStatus(getStatusFailed(false, resourceIdentDesc.getErrorMessage(), resourceIdentDesc.getErrorCode()));
                return doc;
            }

            LogicalResource logicalResource = resourceIdentDesc.getLogicalResource();
            PublisherLogicalResource publisherPublished = resourceIdentDesc.getPublisherLogicalResource();
            PublisherResourceDescriptor publisherResourceDesc;
            Integer resourceId;

            // Check if the same logical resource is already assigned
            boolean alreadyAssigned = serviceContext.getDirectoryService().isKnownLogicalResource(logicalResource);
            if (alreadyAssigned) {
                // if the same resource is already assigned and published
                Pair<PublisherResourceDescriptor, Integer> pair = serviceContext.getDirectoryService().addSession(logicalResource, sessionId);
                publisherResourceDesc = pair.getFirst();
                resourceId = pair.getSecond();
                log.debug("Logical resource already assigned for resource '" + logicalResource + "' by id " + resourceId + ", adding session");
            }
            else {
                // obtain next logical resource id and
                // add to physical resources
                resourceId = serviceContext.getDirectoryService().getLogicalResourceId(logicalResource);
                // A new resource gets a fresh id from the directory service, is registered with
                // the publisher, and then is recorded together with the session. Publishing does
                // not start until StartSubscription.
                publisherResourceDesc = serviceContext.getPublisherService().addPublished(resourceIdentDesc.getLogicalResourceRow(), publisherPublished, resourceId);
                serviceContext.getDirectoryService().addSessionAndPublisher(sessionId, logicalResource, publisherResourceDesc);
            }

            // A session subscribing again to the same resource id gets its existing subscription
            // id back instead of a second subscription.
            String subscriptionId = serviceContext.getDirectoryService().getSubscription(sessionId, resourceId);
            if (subscriptionId == null) {
                subscriptionId = serviceContext.getDirectoryService().addSubscription(sessionId, resourceId);
            }
            response.setStatus(getStatusSuccess());
            AddSubscriptionResult result = response.addNewResult();
            result.setSubscriptionId(subscriptionId);
            result.setResourceId(resourceId);
            // The destination comes from the publisher descriptor. When the resource was already
            // published, every subscriber gets the same destination.
            result.setDestination(publisherResourceDesc.getDestination());

            if (publisherResourceDesc.getOptionalManifest() != null) {
                PublisherResourceManifest manifest = publisherResourceDesc.getOptionalManifest();
                XMLMapUtil.populate(manifest, result.addNewManifest());
            }
        }
        catch (RuntimeException ex) {
            String message = logRequestGetRuntimeMsg(subscribeDocument, ex);
            log.error(message, ex);
            response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.RUNTIME, ex));
        }

        return doc;
    }

    /**
     * Starts publishing for a subscription once both the subscription and its session are still
     * valid. It passes the client's activation id and a stale callback for the resource to the
     * publisher, marks the subscription STARTED, and records an audit entry.
     */
    private XmlObject handleStartSubscription(StartSubscriptionDocument subscribeDocument)
    {
        StartSubscriptionResponseDocument doc = StartSubscriptionResponseDocument.Factory.newInstance();
        StartSubscriptionResponse response = doc.addNewStartSubscriptionResponse();

        try {
            String subscriptionId = subscribeDocument.getStartSubscription().getSubscriptionId();

            // Check if the subscription id is valid
            SubscriptionEntry subscriptionEntry = serviceContext.getDirectoryService().getSubscriptionEntry(subscriptionId);
            if (subscriptionEntry == null) {
                String message = "Subscription id '" + subscriptionId + "' is not a valid id";
                response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.SUBSCRIPTIONID_NOT_VALID));
                log.debug(message);
                return doc;
            }

            // Check if the session is valid
            String sessionId = subscriptionEntry.getSessionId();
            if (!serviceContext.getDirectoryService().isSession(subscriptionEntry.getSessionId())) {
                String message = "Session not valid for session '" + sessionId + "' for subscription id '" + subscriptionId + "'";
                response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.SESSION_NOT_VALID));
                log.debug(message);
                return doc;
            }

            // Start publishing
            int resourceId = subscriptionEntry.getResourceId();
            String activationId = subscribeDocument.getStartSubscription().getActivationId();
            // The callback is bound to the service context and this resource id, so the publisher
            // can report the resource as stale later.
            StaleCallbackHandler staleCallback = new StaleCallbackHandler(serviceContext, resourceId);
            serviceContext.getPublisherService().startPublished(resourceId, activationId, staleCallback);

            if (log.isDebugEnabled()) {
                // The resource lookup exists only for the debug message and has no effect on
                // publishing.
                LogicalResourceEntry resource = serviceContext.getDirectoryService().getLogicalResource(resourceId);
                if (resource != null) {
                    log.debug("Now publishing for session '" + sessionId + "' resource " + resourceId + " on destination '" + resource.getPublisherResourceDesc().getDestination() + "'");
                }
            }

            // State and audit are updated only after startPublished returned without throwing.
            subscriptionEntry.setState(SubscriptionAuditAction.STARTED);
            serviceContext.getAuditService().addSubscription(new SubscriptionAuditEntry(System.currentTimeMillis(), SubscriptionAuditAction.STARTED, subscriptionId));
            response.setStatus(getStatusSuccess());
        }
        catch (RuntimeException ex) {
            String message = logRequestGetRuntimeMsg(subscribeDocument, ex);
            log.error(message, ex);
            response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.RUNTIME, ex));
        }
        return doc;
    }

    /**
     * Asks the publisher to refresh the resource behind a subscription, passing the client's
     * activation id. Unlike start and remove, only the subscription id is checked here, not its
     * session.
     */
    private XmlObject handleRefresh(RefreshSubscriptionDocument refreshDocument)
    {
        RefreshSubscriptionResponseDocument refreshResponseDoc = RefreshSubscriptionResponseDocument.Factory.newInstance();
        RefreshSubscriptionResponse response = refreshResponseDoc.addNewRefreshSubscriptionResponse();

        try {
            String subscriptionId = refreshDocument.getRefreshSubscription().getSubscriptionId();
            SubscriptionEntry entry = serviceContext.getDirectoryService().getSubscriptionEntry(subscriptionId);
            if (entry == null) {
                String message = "Subscription not found for subscription id '" + subscriptionId + "'";
                response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.SUBSCRIPTIONID_NOT_VALID));
                log.debug(message);
                return refreshResponseDoc;
            }

            String activationId = refreshDocument.getRefreshSubscription().getActivationId();
            serviceContext.getPublisherService().refresh(entry.getResourceId(), activationId);
            response.setStatus(getStatusSuccess());
        }
        catch (RuntimeException ex) {
            String message = logRequestGetRuntimeMsg(refreshDocument, ex);
            log.error(message, ex);
            response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.RUNTIME, ex));
        }
        return refreshResponseDoc;
    }

    /**
     * Only builds the message; it does not log. The only caller passes an operation name instead
     * of a document.
     */
    private String logRequestGetRuntimeMsg(String request, Exception ex) {
        return "Unexpected exception processing request '" + request + "' : " + ex.getMessage();
    }

    /**
     * Logs the full request document, then returns a shorter message naming only the document
     * class, which is what goes into the reply status.
     */
    private String logRequestGetRuntimeMsg(XmlObject document, Exception ex) {
        log.error("Unexpected exception processing request '" + document + "' : " + ex.getMessage());
        return "Unexpected exception processing request '" + document.getClass().getSimpleName() + "' : " + ex.getMessage();
    }

    /**
     * Lists every deployment known to the named engine, whatever its state, each mapped to a
     * Deployment element.
     */
    private XmlObject handleGetDeploymentInfo(GetDeploymentInformationDocument getDeploymentInfoDocument)
    {
        GetDeploymentInformationResponseDocument responseDoc = GetDeploymentInformationResponseDocument.Factory.newInstance();
        GetDeploymentInformationResponse response = responseDoc.addNewGetDeploymentInformationResponse();

        try {
            response.setStatus(getStatusSuccess());
            String engineURI = getNormalizedEngineURI(getDeploymentInfoDocument.getGetDeploymentInformation().getEngineUri());
            EPServiceProvider engine = getNoCreateEngine(engineURI);
            if (engine == null) {
                String message = "Engine uri '" + engineURI + "' has not yet been allocated";
                response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.ENGINE_NOT_ALLOCATED));
                return responseDoc;
            }

            GetDeploymentInformationResult result = response.addNewResult();
            DeploymentInformation[] infos = engine.getEPAdministrator().getDeploymentAdmin().getDeploymentInformation();
            for (DeploymentInformation info : infos) {
                Deployment deployment = result.addNewDeployment();
                XMLMapUtil.map(info, deployment);
            }
        }
        catch (RuntimeException ex) {
            String message = logRequestGetRuntimeMsg(getDeploymentInfoDocument, ex);
            log.error(message, ex);
            response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.RUNTIME, ex));
        }
        return responseDoc;
    }

    /**
     * Builds a full snapshot of the service: all sessions, logical resources, subscriptions, the
     * audit log, and per-destination publishing statistics. An unmapped logical resource or audit
     * entry type throws, and that turns the whole reply into a RUNTIME failure.
     */
    private XmlObject handleGetSubscriptionAudit(GetSubscriptionAuditDocument request)
    {
        GetSubscriptionAuditResponseDocument responseDoc = GetSubscriptionAuditResponseDocument.Factory.newInstance();
        GetSubscriptionAuditResponse response = responseDoc.addNewGetSubscriptionAuditResponse();

        GetSubscriptionAuditResult result = response.addNewResult();

        try {
            response.setStatus(getStatusSuccess());
            // The audit log is fetched before the sessions, resources and subscriptions are read.
            // Entries added while the reply is being built may appear in those lists but not in
            // the audit section.
            List<AuditEntryBase> logs = serviceContext.getAuditService().getAuditLog();
            SessionEntries sessionEntries = result.addNewSessionEntries();
            for (SessionEntry entry : serviceContext.getDirectoryService().getSessionsAll()) {
                com.espertech.esper.servicexml.SessionEntry session = sessionEntries.addNewSessionEntry();
                session.setSessionId(entry.getSessionId());
                session.setClientConnectionString(entry.getClientInfo());
                session.setCreated(entry.getCreated());
                session.setRenewed(entry.getRenewedDate());
                session.setState(entry.getState().toString());
            }

            ResourceEntries resourceEntries = result.addNewResourceEntries();
            for (LogicalResourceEntry entry : serviceContext.getDirectoryService().getLogicalResourcesAll()) {
                ResourceEntry resourceXML = resourceEntries.addNewResourceEntry();
                resourceXML.setState(entry.getState().toString());
                resourceXML.setResourceId(entry.getResourceId());

                LogicalResource logical = entry.getLogicalResource();
                Resource resource = resourceXML.addNewResource();

                // Each logical resource kind maps to its own XML resource element. Optional
                // iterate settings and filter expressions are written only when present.
                if (logical instanceof LogicalResourceStatement) {
                    LogicalResourceStatement stmt = (LogicalResourceStatement) logical;
                    StatementResource stmtResource = resource.addNewStatementResource();
                    stmtResource.setEngineUri(stmt.getEngineURINormalized());
                    stmtResource.setStatementName(stmt.getStatementName());
                    if (stmt.getIterate() != null) {
                        Iterate i = stmtResource.addNewIterate();
                        mapIterate(stmt.getIterate(), i);
                    }
                }
                else if (logical instanceof LogicalResourceEngine) {
                    LogicalResourceEngine engine = (LogicalResourceEngine) logical;
                    EngineResource engineResource = resource.addNewEngineResource();
                    engineResource.setEngineUri(engine.getEngineURINormalized());
                    engineResource.setType(engine.getType());
                }
                else if (logical instanceof LogicalResourceStatementSet) {
                    LogicalResourceStatementSet stmtGroupRes = (LogicalResourceStatementSet) logical;
                    StatementSetResource stmtgroup = resource.addNewStatementSetResource();
                    stmtgroup.setEngineUri(stmtGroupRes.getEngineURINormalized());
                    if (stmtGroupRes.getFilterExpression() != null) {
                        stmtgroup.setFilterExpression(stmtGroupRes.getFilterExpression());
                    }
                }
                else if (logical instanceof LogicalResourceOnDemandQuery) {
                    LogicalResourceOnDemandQuery onDemandRes = (LogicalResourceOnDemandQuery) logical;
                    OnDemandQueryResource ondemand = resource.addNewOnDemandQueryResource();
                    ondemand.setEngineUri(onDemandRes.getEngineURINormalized());
                    ondemand.setMaxRows(onDemandRes.getMaxRows());
                    ondemand.setQuery(onDemandRes.getQuery());

                    // On-demand resources always get an Iterate element. The other resource kinds
                    // add one only when they have iterate settings.
                    Iterate i = ondemand.addNewIterate();
                    mapIterate(onDemandRes.getIterate(), i);
                }
                else if (logical instanceof LogicalResourceVariable) {
                    LogicalResourceVariable variableRes = (LogicalResourceVariable) logical;
                    VariableResource variable = resource.addNewVariableResource();
                    variable.setEngineUri(variableRes.getEngineURINormalized());
                    variable.setVariableName(variableRes.getVariableName());
                    if (variableRes.getIterate() != null) {
                        Iterate i = variable.addNewIterate();
                        mapIterate(variableRes.getIterate(), i);
                    }
                }
                else {
                    // Any logical resource class not listed above aborts the whole audit reply.
                    throw new RuntimeException("Unknown logical resource mapping for type '" + logical.getClass() + "'");
                }
            }

            SubscriptionEntries subscriptionEntries = result.addNewSubscriptionEntries();
            for (SubscriptionEntry entry : serviceContext.getDirectoryService().getSubscriptionsAll()) {
                com.espertech.esper.servicexml.SubscriptionEntry subs = subscriptionEntries.addNewSubscriptionEntry();
                subs.setSubscriptionId(entry.getSubscriptionId());
                subs.setResourceId(entry.getResourceId());
                subs.setSessionId(entry.getSessionId());
                subs.setState(entry.getState().toString());
            }

            Audit audit = result.addNewAudit();
            for (AuditEntryBase entry : logs) {
                AuditEntry auditEntry = audit.addNewAuditEntry();
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(entry.getTime());
                auditEntry.setTaken(cal);

                if (entry instanceof SessionAuditEntry)
                {
                    SessionAuditEntry ae = (SessionAuditEntry) entry;
                    SessionAudit sess = auditEntry.addNewSessionAudit();
                    sess.setSessionId(ae.getSessionId());
                    sess.setAction(ae.getAction().toString());
                }
                else if (entry instanceof ResourceAuditEntry)
                {
                    ResourceAuditEntry ae = (ResourceAuditEntry) entry;
                    ResourceAudit res = auditEntry.addNewResourceAudit();
                    res.setAction(ae.getAction().toString());
                    res.setResourceId(ae.getResourceId());
                }
                else if (entry instanceof SubscriptionAuditEntry)
                {
                    SubscriptionAuditEntry ae = (SubscriptionAuditEntry) entry;
                    SubscriptionAudit res = auditEntry.addNewSubscriptionAudit();
                    res.setAction(ae.getAction().toString());
                    res.setSubscriptionId(ae.getSubscriptionId());
                }
                else if (entry instanceof MessageEntry)
                {
                    MessageEntry ae = (MessageEntry) entry;
                    MessageAudit res = auditEntry.addNewMessageAudit();
                    res.setLevel(ae.getLevel().toString());
                    res.setMessage(ae.getMessage());
                }
                else
                {
                    // Any audit entry class not listed above aborts the whole audit reply.
                    throw new RuntimeException("Audit entry not mapped");
                }
            }

            Stats stats = result.addNewStats();
            Map<String, List<PublisherStatisticRecord>> last10PerDest = serviceContext.getPublisherService().getStatsLast10();
            Map<String, PublisherStatisticRecord> totalPerDest = serviceContext.getPublisherService().getStatsTotals();
            // Only destinations that have both a recent-statistics list and a totals record are
            // reported. A destination with no totals is skipped.
            for (Map.Entry<String, List<PublisherStatisticRecord>> entry : last10PerDest.entrySet()) {
                PublisherStatisticRecord totalDest = totalPerDest.get(entry.getKey());
                if (totalDest == null) {
                    continue;
                }
                StatsDestination destination = stats.addNewStatsDestination();
                destination.setDestination(entry.getKey());
                XMLMapUtil.mapStats(totalDest, destination.addNewTotals());
                StatsLast statsLast = destination.addNewStatsLast();
                List<PublisherStatisticRecord> lastN = entry.getValue();
                for (PublisherStatisticRecord item : lastN) {
                    XMLMapUtil.mapStats(item, statsLast.addNewStatsItem());
                }
            }
        }
        catch (RuntimeException ex) {
            String message = logRequestGetRuntimeMsg(request, ex);
            log.error(message, ex);
            response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.RUNTIME, ex));
        }
        return responseDoc;
    }

    /**
     * Returns one deployment by id. For a DEPLOYED deployment that has items, it also returns the
     * statement name and expression of each item.
     */
    private XmlObject handleGetDeploymentDetail(GetDeploymentDetailDocument getDeploymentDetailDocument)
    {
        GetDeploymentDetailResponseDocument responseDoc = GetDeploymentDetailResponseDocument.Factory.newInstance();
        GetDeploymentDetailResponse response = responseDoc.addNewGetDeploymentDetailResponse();

        try {
            String engineURI = getNormalizedEngineURI(getDeploymentDetailDocument.getGetDeploymentDetail().getEngineUri());
            EPServiceProvider engine = getNoCreateEngine(engineURI);
            if (engine == null) {
                String message = "Engine uri '" + engineURI + "' has not yet been allocated";
                response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.ENGINE_NOT_ALLOCATED));
                return responseDoc;
            }

            String deploymentId = getDeploymentDetailDocument.getGetDeploymentDetail().getDeploymentId();
            DeploymentInformation info = engine.getEPAdministrator().getDeploymentAdmin().getDeployment(deploymentId);
            if (info == null) {
                String message = "Deployment id '" + deploymentId + "' cannot be found for engine uri '" + engineURI + "'";
                response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.DEPLOYMENT_NOT_FOUND));
                return responseDoc;
            }
            response.setStatus(getStatusSuccess());

            XMLMapUtil.map(info, response.addNewResult().addNewDeployment());

            // Items are listed only for DEPLOYED deployments, so an undeployed deployment shows
            // only its summary.
            if (info.getState() == DeploymentState.DEPLOYED && info.getItems() != null) {
                DeploymentDetail deploymentDetail = response.getResult().addNewDeploymentDetail();
                for (DeploymentInformationItem item : info.getItems()) {
                    DeploymentItem itemNew = deploymentDetail.addNewDeploymentItem();
                    itemNew.setExpression(item.getExpression());
                    itemNew.setStatementName(item.getStatementName());
                }
            }
        }
        catch (RuntimeException ex) {
            String message = logRequestGetRuntimeMsg(getDeploymentDetailDocument, ex);
            log.error(message, ex);
            response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.RUNTIME, ex));
        }
        return responseDoc;
    }

    /**
     * Ends a subscription after checking the subscription and its session. Publishing for the
     * resource is stopped only when the directory returns a publisher descriptor from the removal.
     */
    private XmlObject handleRemoveSubscription(RemoveSubscriptionDocument unsubscribeDocument)
    {
        RemoveSubscriptionResponseDocument doc = RemoveSubscriptionResponseDocument.Factory.newInstance();
        RemoveSubscriptionResponse response = doc.addNewRemoveSubscriptionResponse();

        try {
            String subscriptionId = unsubscribeDocument.getRemoveSubscription().getSubscriptionId();

            // Check if the subscription id is valid
            SubscriptionEntry subscriptionEntry = serviceContext.getDirectoryService().getSubscriptionEntry(subscriptionId);
            if (subscriptionEntry == null) {
                String message = "Subscription id '" + subscriptionId + "' is not a valid id";
                response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.SUBSCRIPTIONID_NOT_VALID));
                log.debug(message);
                return doc;
            }

            // Check if the session is valid
            String sessionId = subscriptionEntry.getSessionId();
            if (!serviceContext.getDirectoryService().isSession(subscriptionEntry.getSessionId())) {
                String message = "Session not valid for session '" + sessionId + "' for subscription id '" + subscriptionId + "'";
                response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.SESSION_NOT_VALID));
                log.debug(message);
                return doc;
            }

            // Stop publishing
            int resourceId = subscriptionEntry.getResourceId();
            log.debug("Stop publishing for session '" + sessionId + "' and resource id '" + resourceId + "'");

            PublisherResourceDescriptor publisherObject;
            try
            {
                // A failure in the directory's removal is reported as RUNTIME with its own
                // message, and publishing is left untouched.
                publisherObject = serviceContext.getDirectoryService().removeSubscription(subscriptionId);
            }
            catch (Exception ex) {
                String message = "Error handling unsubscribe request: " + ex.getMessage();
                log.error(message, ex);
                response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.RUNTIME, ex));
                return doc;
            }

            // A null descriptor leaves the publisher running. Otherwise the resource id is removed
            // from the publisher.
            if (publisherObject != null) {
                serviceContext.getPublisherService().removePublished(resourceId);
            }

            response.setStatus(getStatusSuccess());
        }
        catch (RuntimeException ex) {
            String message = logRequestGetRuntimeMsg(unsubscribeDocument, ex);
            log.error(message, ex);
            response.setStatus(getStatusFailed(false, message, ControlBusErrorCode.RUNTIME, ex));
        }
        return doc;
    }

    /**
     * A fresh success status with no message or code.
     */
    private Status getStatusSuccess()
    {
        Status status = Status.Factory.newInstance();
        status.setStatus(true);
        return status;
    }

    private Status getStatusFailed(boolean statusFlag, String message, ControlBusErrorCode errorCode)
    {
        return getStatusFailed(statusFlag, message, errorCode, null);
    }

    /**
     * Message and error code are set only when non-null. Every call in this class passes false as
     * the flag.
     */
    private Status getStatusFailed(boolean statusFlag, String message, ControlBusErrorCode errorCode, Exception optionalException)
    {
        Status status = Status.Factory.newInstance();
        status.setStatus(statusFlag);
        if (message != null) {
            status.setMessage(message);
        }
        if (errorCode != null) {
            status.setCode(errorCode.toString());
        }
        return status;
    }

    private String toStringAnnotations(Annotation[] annotations, boolean includeNameAndDesc) {
        StringBuilder buf = new StringBuilder();
        String delimiter = "";
        for (Annotation anno : annotations) {
            if (!includeNameAndDesc && ((anno instanceof Name) || (anno instanceof Description))) {
                continue;
            }
            buf.append(delimiter);
            buf.append(anno.toString());
            delimiter = " ";
        }
        return buf.toString();
    }

    /**
     * Failure layout shared by all binary replies: the version short, false, the message, and the
     * error code name. A client checks the flag right after the version to know which layout
     * follows.
     */
    private void writeFailedStatus(FastByteArrayStoreOutputStream buf, int version, String message, ControlBusErrorCode code, RuntimeException ex) {
        buf.writeShort(version);
        buf.writeBoolean(false);
        buf.writeString(message);
        buf.writeString(code.toString());
    }

    /**
     * Returns the resource for the request
     * @param resourceRequested in request
     * @return descriptor
     */
    private ResourceIdentDesc getResource(Resource resourceRequested) {
        // For the one resource kind the request sets, builds three matching descriptions: the
        // logical resource that the directory uses to find identical subscriptions, the row used
        // to look up manifests, and the publisher-side resource that produces the data. It returns
        // an error descriptor with a code instead when the engine, statement or variable is
        // missing, the filter is invalid, or no kind is set. Kinds are checked in a fixed order,
        // so only the first one present counts.
        LogicalResourceRow logicalResourceRow = new LogicalResourceRow();
        LogicalResource logicalResource;
        PublisherLogicalResource publisherPublished;

        if (resourceRequested.getStatementResource() != null) {
            StatementResource resource = resourceRequested.getStatementResource();

            String engineURI = resource.getEngineUri();
            EPServiceProviderSPI engine = getNoCreateEngine(engineURI);
            if (engine == null) {
                String message = "Engine uri '" + engineURI + "' has not yet been allocated";
                return new ResourceIdentDesc(message, ControlBusErrorCode.ENGINE_NOT_ALLOCATED);
            }

            EPStatementSPI stmt = (EPStatementSPI) engine.getEPAdministrator().getStatement(resource.getStatementName());
            if (stmt == null) {
                String message = "Statement for engine URI '" + engineURI + "' by name '" + resource.getStatementName() + "' was not found";
                return new ResourceIdentDesc(message, ControlBusErrorCode.STATEMENT_NOT_FOUND);
            }
            LogicalResourceIterate iterator = handleIteratorUnmap(resource.getIterate());

            // The logical resource stores the engine's own URI while the row keeps the request
            // value. For example, a blank request URI yields default in the logical resource but
            // stays blank in the row.
            LogicalResourceStatement rs = new LogicalResourceStatement(engine.getURI(), stmt.getName(), iterator);
            logicalResource = rs;
            publisherPublished = new PublisherLogicalResourceStatement(engine, stmt, iterator);

            logicalResourceRow.setEngineURI(engineURI);
            logicalResourceRow.setStatement(rs);
        }
        else if (resourceRequested.getEngineResource() != null) {
            EngineResource resource = resourceRequested.getEngineResource();

            String engineURI = resource.getEngineUri();
            EPServiceProviderSPI engine = getNoCreateEngine(engineURI);
            if (engine == null) {
                String message = "Engine uri '" + engineURI + "' has not yet been allocated";
                return new ResourceIdentDesc(message, ControlBusErrorCode.ENGINE_NOT_ALLOCATED);
            }

            LogicalResourceEngine rs = new LogicalResourceEngine(engine.getURI(), resource.getType());
            logicalResource = rs;
            publisherPublished = new PublisherLogicalResourceEngine(engine, resource.getType());

            logicalResourceRow.setEngineURI(engineURI);
            logicalResourceRow.setEngine(rs);
        }
        else if (resourceRequested.getStatementSetResource() != null) {
            StatementSetResource resource = resourceRequested.getStatementSetResource();

            String engineURI = resource.getEngineUri();
            EPServiceProviderSPI engine = getNoCreateEngine(engineURI);
            if (engine == null) {
                String message = "Engine uri '" + engineURI + "' has not yet been allocated";
                return new ResourceIdentDesc(message, ControlBusErrorCode.ENGINE_NOT_ALLOCATED);
            }

            LogicalResourceStatementSet rs = new LogicalResourceStatementSet(engine.getURI(), resource.getFilterExpression());
            logicalResource = rs;

            ExprNode filterExprNode = null;
            // A null filter expression leaves filterExprNode null for the publisher. A non-null
            // one must compile, or the subscription is refused with FILTER_EXPRESSION_NOT_VALID.
            if (resource.getFilterExpression() != null) {
                Pair<ExprNode, String> statementExprNode = GeneralExpressionUtil.compileValidateStatementFilterExpr(engine, resource.getFilterExpression());
                if (statementExprNode.getSecond() != null) {
                    String message = "Invalid filter expression: " + statementExprNode.getSecond() + " for expression [" + resource.getFilterExpression() + "]";
                    return new ResourceIdentDesc(message, ControlBusErrorCode.FILTER_EXPRESSION_NOT_VALID);
                }
                filterExprNode = statementExprNode.getFirst();
            }

            publisherPublished = new PublisherLogicalResourceFilteredStatements(engine, filterExprNode);
            logicalResourceRow.setEngineURI(engineURI);
            logicalResourceRow.setStatementSet(rs);

        }
        else if (resourceRequested.getOnDemandQueryResource() != null) {
            OnDemandQueryResource resource = resourceRequested.getOnDemandQueryResource();

            String engineURI = resource.getEngineUri();
            EPServiceProviderSPI engine = getNoCreateEngine(engineURI);
            if (engine == null) {
                String message = "Engine uri '" + engineURI + "' has not yet been allocated";
                return new ResourceIdentDesc(message, ControlBusErrorCode.ENGINE_NOT_ALLOCATED);
            }

            LogicalResourceIterate iterator = handleIteratorUnmap(resource.getIterate());
            LogicalResourceOnDemandQuery rs = new LogicalResourceOnDemandQuery(engine.getURI(), resource.getQuery(), resource.getMaxRows(), iterator);
            logicalResource = rs;

            // The query is prepared here, so invalid EPL throws during subscription. The caller's
            // catch reports this as RUNTIME.
            EPOnDemandPreparedQuery preparedQuery = engine.getEPRuntime().prepareQuery(resource.getQuery());
            publisherPublished = new PublisherLogicalResourceOnDemandQuery(engine, resource.getQuery(), resource.getMaxRows(), iterator, preparedQuery);

            logicalResourceRow.setEngineURI(engineURI);
            logicalResourceRow.setOnDemandQuery(rs);
        }
        else if (resourceRequested.getVariableResource() != null) {
            VariableResource resource = resourceRequested.getVariableResource();

            String engineURI = resource.getEngineUri();
            EPServiceProviderSPI engine = getNoCreateEngine(engineURI);
            if (engine == null) {
                String message = "Engine uri '" + engineURI + "' has not yet been allocated";
                return new ResourceIdentDesc(message, ControlBusErrorCode.ENGINE_NOT_ALLOCATED);
            }

            // obtain variable reader, required by variable resource
            VariableReader reader = engine.getVariableService().getReader(resource.getVariableName());
            // A null reader means no variable by that name exists, and the request fails with
            // VARIABLE_NOT_FOUND before any resource object is created.
            if (reader == null) {
                String message = "Variable by name '" + resource.getVariableName() + "' could not be found";
                return new ResourceIdentDesc(message, ControlBusErrorCode.VARIABLE_NOT_FOUND);
            }

            LogicalResourceIterate iterator = handleIteratorUnmap(resource.getIterate());

            LogicalResourceVariable rs = new LogicalResourceVariable(engine.getURI(), resource.getVariableName(), iterator);
            logicalResource = rs;
            publisherPublished = new PublisherLogicalResourceVariable(engine, resource.getVariableName(), iterator, reader);

            logicalResourceRow.setEngineURI(engineURI);
            logicalResourceRow.setVariable(rs);
        }
        else {
            String message = "No known resource provided for subscription";
            // Reached when the request sets none of the five resource kinds.
            return new ResourceIdentDesc(message, ControlBusErrorCode.RUNTIME);
        }

        return new ResourceIdentDesc(logicalResource, logicalResourceRow, publisherPublished);
    }

    /**
     * Converts the request's iterate element into the internal form. A missing element yields
     * null, which means no iterate settings for the resource.
     */
    private LogicalResourceIterate handleIteratorUnmap(Iterate iterate) {
        if (iterate == null) {
            return null;
        }

        String pattern = iterate.getPattern();
        String uniquenessIdentity = iterate.getUniquenessIdentity();
        boolean now = iterate.getNow();
        boolean realtime = iterate.getRealtime();

        return new LogicalResourceIterate(realtime, now, pattern, uniquenessIdentity);
    }

    /**
     * Serializes a DOM node back to XML text with an identity transform. The XML declaration is
     * left out, so the result is a bare element fragment rather than a standalone document.
     */
    private String nodeToString(Node node) throws TransformerException {
        StringWriter sw = new StringWriter();
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.transform(new DOMSource(node), new StreamResult(sw));
        return sw.toString();
    }
}
