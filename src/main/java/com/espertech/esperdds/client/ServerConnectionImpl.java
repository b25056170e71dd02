/*
 * Sends XML requests to a server over a JMS control queue and blocks for the reply, returning
 * either a parsed, schema-validated XmlBeans document or the raw bytes of a binary reply. Every
 * public request method hands its document to one of two private dispatchers, which pick a reply
 * path from the request-response style fixed at construction. In CORRELID style one temporary
 * queue and consumer are shared: each request registers a future under a fresh correlation id in a
 * synchronized map, and onMessage, running as that consumer's listener, gives the matching reply
 * to it. In the other style each request creates its own temporary queue and receive future and
 * deletes the queue afterwards; destroy releases the shared consumer and queue.
 */
package com.espertech.esperdds.client;

import com.espertech.esper.servicexml.AddDeploymentDocument;
import com.espertech.esper.servicexml.AddDeploymentResponseDocument;
import com.espertech.esper.servicexml.AddSimulationDocument;
import com.espertech.esper.servicexml.AddSimulationResponseDocument;
import com.espertech.esper.servicexml.AddSubscriptionDocument;
import com.espertech.esper.servicexml.AddSubscriptionResponseDocument;
import com.espertech.esper.servicexml.CancelRemoveDataflowInstanceDocument;
import com.espertech.esper.servicexml.CancelRemoveDataflowInstanceResponseDocument;
import com.espertech.esper.servicexml.CompileEPLDocument;
import com.espertech.esper.servicexml.CompileExpressionDocument;
import com.espertech.esper.servicexml.CreateSessionDocument;
import com.espertech.esper.servicexml.CreateSessionResponseDocument;
import com.espertech.esper.servicexml.CreateStatementDocument;
import com.espertech.esper.servicexml.CreateStatementResponseDocument;
import com.espertech.esper.servicexml.DeployDocument;
import com.espertech.esper.servicexml.DeployResponseDocument;
import com.espertech.esper.servicexml.GetDataflowSavedInstancesDocument;
import com.espertech.esper.servicexml.GetDataflowSavedInstancesResponseDocument;
import com.espertech.esper.servicexml.GetDataflowsDocument;
import com.espertech.esper.servicexml.GetDataflowsResponseDocument;
import com.espertech.esper.servicexml.GetDeploymentDetailDocument;
import com.espertech.esper.servicexml.GetDeploymentDetailResponseDocument;
import com.espertech.esper.servicexml.GetDeploymentInformationDocument;
import com.espertech.esper.servicexml.GetDeploymentInformationResponseDocument;
import com.espertech.esper.servicexml.GetEngineURIListDocument;
import com.espertech.esper.servicexml.GetEngineURIListResponseDocument;
import com.espertech.esper.servicexml.GetEventTypeDetailDocument;
import com.espertech.esper.servicexml.GetEventTypeDetailResponseDocument;
import com.espertech.esper.servicexml.GetNamedWindowsDocument;
import com.espertech.esper.servicexml.GetNamedWindowsResponseDocument;
import com.espertech.esper.servicexml.GetResourceMetadataDocument;
import com.espertech.esper.servicexml.GetResourceMetadataResponseDocument;
import com.espertech.esper.servicexml.GetSimulationDetailDocument;
import com.espertech.esper.servicexml.GetSimulationDetailResponseDocument;
import com.espertech.esper.servicexml.GetSimulationsDocument;
import com.espertech.esper.servicexml.GetSimulationsResponseDocument;
import com.espertech.esper.servicexml.GetStatementDetailDocument;
import com.espertech.esper.servicexml.GetStatementDetailResponseDocument;
import com.espertech.esper.servicexml.GetStatementsDocument;
import com.espertech.esper.servicexml.GetStatementsResponseDocument;
import com.espertech.esper.servicexml.GetStatementsSODADocument;
import com.espertech.esper.servicexml.GetSubscriptionAuditDocument;
import com.espertech.esper.servicexml.GetSubscriptionAuditResponseDocument;
import com.espertech.esper.servicexml.GetVariablesDocument;
import com.espertech.esper.servicexml.GetVariablesResponseDocument;
import com.espertech.esper.servicexml.InstantiateDataflowDocument;
import com.espertech.esper.servicexml.InstantiateDataflowResponseDocument;
import com.espertech.esper.servicexml.IterateStatementDocument;
import com.espertech.esper.servicexml.OnDemandQueryDocument;
import com.espertech.esper.servicexml.RefreshSubscriptionDocument;
import com.espertech.esper.servicexml.RefreshSubscriptionResponseDocument;
import com.espertech.esper.servicexml.RemoveDeploymentDocument;
import com.espertech.esper.servicexml.RemoveDeploymentResponseDocument;
import com.espertech.esper.servicexml.RemoveSessionDocument;
import com.espertech.esper.servicexml.RemoveSessionResponseDocument;
import com.espertech.esper.servicexml.RemoveSubscriptionDocument;
import com.espertech.esper.servicexml.RemoveSubscriptionResponseDocument;
import com.espertech.esper.servicexml.RenewSessionDocument;
import com.espertech.esper.servicexml.RenewSessionResponseDocument;
import com.espertech.esper.servicexml.SetVariablesDocument;
import com.espertech.esper.servicexml.SetVariablesResponseDocument;
import com.espertech.esper.servicexml.StartSimulationDocument;
import com.espertech.esper.servicexml.StartSimulationResponseDocument;
import com.espertech.esper.servicexml.StartSubscriptionDocument;
import com.espertech.esper.servicexml.StartSubscriptionResponseDocument;
import com.espertech.esper.servicexml.StopSimulationDocument;
import com.espertech.esper.servicexml.StopSimulationResponseDocument;
import com.espertech.esper.servicexml.TransitionStatementDocument;
import com.espertech.esper.servicexml.TransitionStatementResponseDocument;
import com.espertech.esper.servicexml.UndeployDocument;
import com.espertech.esper.servicexml.UndeployResponseDocument;
import com.espertech.esperdds.client.config.ControlBus;
import com.espertech.esperdds.io.CompressDecompressUtil;
import com.espertech.esperdds.jms.JMSConnectionContext;
import com.espertech.esperdds.jms.JMSCorrelatedMsgFuture;
import com.espertech.esperdds.jms.JMSProducer;
import com.espertech.esperdds.jms.JMSReceiveFuture;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.TemporaryQueue;
import javax.jms.TextMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

public class ServerConnectionImpl implements ServerConnection, MessageListener {
    private static Log log = LogFactory.getLog(ServerConnectionImpl.class);
    /**
     * Owns the session used for the producer and, through it, for every temporary reply queue this
     * class creates.
     */
    private final JMSConnectionContext jmsContext;
    private final JMSProducer producer;
    /**
     * Not final because setConfig may swap it; the timeout is re-read from it on every request.
     */
    private ServerConnectionConfig config;
    /**
     * Fixed at construction, so the reply path chosen here never changes for the life of this
     * object, even if setConfig installs a config with another style.
     */
    private final boolean isUseJMSCorrelId;
    /**
     * Pending CORRELID requests keyed by correlation id; callers add and remove entries on their
     * own threads while onMessage removes them on the JMS delivery thread, hence the synchronized
     * wrapper.
     */
    private final Map<String, JMSCorrelatedMsgFuture> futures = Collections.synchronizedMap(new HashMap<String, JMSCorrelatedMsgFuture>());
    /**
     * The shared temporary reply queue in CORRELID style and null otherwise; destroy casts it back
     * to TemporaryQueue, which holds because it is only ever assigned a temporary queue or null.
     */
    private final Destination replyToDestination;
    /**
     * Non-null exactly when CORRELID style is in use; destroy relies on this to decide whether
     * anything must be released.
     */
    private final MessageConsumer responseConsumer;

    public ServerConnectionImpl(Connection jmsConnection, String controlQueue, ServerConnectionConfig config) {
        // Wraps the plain JMS connection in a context and defers all setup to the other
        // constructor.
        this(new JMSConnectionContext(jmsConnection), controlQueue, config);
    }

    public ServerConnectionImpl(JMSConnectionContext jmsContext, String controlQueue, ServerConnectionConfig config) {
        this.jmsContext = jmsContext;
        this.config = config;
        // Requests are written to the named control queue through this producer; its session is
        // reused for every reply queue and consumer below.
        this.producer = jmsContext.getEventWriter(controlQueue, false);

        this.isUseJMSCorrelId = config.getRequestResponseStyle() == ControlBus.RequestResponseStyle.CORRELID;

        if (isUseJMSCorrelId) {
            try {
                // The temporary queue and its consumer are created once and shared by all
                // requests; registering this object as listener routes every reply through
                // onMessage.
                replyToDestination = producer.getSession().createTemporaryQueue();
                responseConsumer = producer.getSession().createConsumer(replyToDestination);
                responseConsumer.setMessageListener(this);
            } catch (JMSException ex) {
                // A failure here leaves the object unusable, so it is logged and rethrown
                // unchecked, aborting construction.
                String message = "Exception creating temporary queue and consumer pair: " + ex.getMessage();
                log.error(message, ex);
                throw new RuntimeException(message, ex);
            }
        } else {
            replyToDestination = null;
            responseConsumer = null;
        }
    }

    public void setConfig(ServerConnectionConfig config) {
        // Only the timeout read in the send methods picks up the new config; the reply style and
        // shared queue set up in the constructor stay as they were.
        this.config = config;
    }

    public JMSConnectionContext getJmsContext() {
        return jmsContext;
    }

    public CreateStatementResponseDocument createStatement(CreateStatementDocument request) {
        // The cast assumes the reply parses into the matching response document type; a reply of
        // another type surfaces as a ClassCastException to the caller, and the same holds for
        // every typed method below.
        return (CreateStatementResponseDocument) sendReceiveXml(request);
    }

    public TransitionStatementResponseDocument transitionStatement(TransitionStatementDocument request) {
        return (TransitionStatementResponseDocument) sendReceiveXml(request);
    }

    public GetEngineURIListResponseDocument getEngineURIList(GetEngineURIListDocument getEngineListDoc) {
        return (GetEngineURIListResponseDocument) sendReceiveXml(getEngineListDoc);
    }

    public GetStatementsResponseDocument getStatements(GetStatementsDocument request) {
        return (GetStatementsResponseDocument) sendReceiveXml(request);
    }

    public GetResourceMetadataResponseDocument getResourceMetadata(GetResourceMetadataDocument getResourceMetadataDocument) {
        return (GetResourceMetadataResponseDocument) sendReceiveXml(getResourceMetadataDocument);
    }

    public GetStatementDetailResponseDocument getStatementDetail(GetStatementDetailDocument request) {
        return (GetStatementDetailResponseDocument) sendReceiveXml(request);
    }

    public GetEventTypeDetailResponseDocument getEventTypeDetail(GetEventTypeDetailDocument request) {
        return (GetEventTypeDetailResponseDocument) sendReceiveXml(request);
    }

    public AddSubscriptionResponseDocument addSubscription(AddSubscriptionDocument request) {
        return (AddSubscriptionResponseDocument) sendReceiveXml(request);
    }

    public StartSubscriptionResponseDocument startSubscription(StartSubscriptionDocument request) {
        return (StartSubscriptionResponseDocument) sendReceiveXml(request);
    }

    public GetSubscriptionAuditResponseDocument getSubscriptionAudit(GetSubscriptionAuditDocument request) {
        return (GetSubscriptionAuditResponseDocument) sendReceiveXml(request);
    }

    public RemoveSubscriptionResponseDocument removeSubscription(RemoveSubscriptionDocument request) {
        return (RemoveSubscriptionResponseDocument) sendReceiveXml(request);
    }

    public CreateSessionResponseDocument createSession(CreateSessionDocument request) {
        return (CreateSessionResponseDocument) sendReceiveXml(request);
    }

    public RemoveSessionResponseDocument removeSession(RemoveSessionDocument request) {
        return (RemoveSessionResponseDocument) sendReceiveXml(request);
    }

    public RenewSessionResponseDocument renewSession(RenewSessionDocument request) {
        return (RenewSessionResponseDocument) sendReceiveXml(request);
    }

    public GetNamedWindowsResponseDocument getNamedWindows(GetNamedWindowsDocument request) {
        return (GetNamedWindowsResponseDocument) sendReceiveXml(request);
    }

    public GetVariablesResponseDocument getVariables(GetVariablesDocument request) {
        return (GetVariablesResponseDocument) sendReceiveXml(request);
    }

    public SetVariablesResponseDocument setVariables(SetVariablesDocument request) {
        return (SetVariablesResponseDocument) sendReceiveXml(request);
    }

    public RefreshSubscriptionResponseDocument refresh(RefreshSubscriptionDocument request) {
        return (RefreshSubscriptionResponseDocument) sendReceiveXml(request);
    }

    public GetDataflowsResponseDocument getDataflows(GetDataflowsDocument request) {
        return (GetDataflowsResponseDocument) sendReceiveXml(request);
    }

    public InstantiateDataflowResponseDocument instantiateDataflow(InstantiateDataflowDocument request) {
        return (InstantiateDataflowResponseDocument) sendReceiveXml(request);
    }

    public CancelRemoveDataflowInstanceResponseDocument cancelRemoveDataflowInstance(CancelRemoveDataflowInstanceDocument request) {
        return (CancelRemoveDataflowInstanceResponseDocument) sendReceiveXml(request);
    }

    public GetDataflowSavedInstancesResponseDocument getDataflowSavedInstances(GetDataflowSavedInstancesDocument request) {
        return (GetDataflowSavedInstancesResponseDocument) sendReceiveXml(request);
    }

    public GetDeploymentInformationResponseDocument getDeploymentInformation(GetDeploymentInformationDocument request) {
        return (GetDeploymentInformationResponseDocument) sendReceiveXml(request);
    }

    public GetDeploymentDetailResponseDocument getDeploymentDetail(GetDeploymentDetailDocument request) {
        return (GetDeploymentDetailResponseDocument) sendReceiveXml(request);
    }

    public AddDeploymentResponseDocument addDeployment(AddDeploymentDocument request) {
        return (AddDeploymentResponseDocument) sendReceiveXml(request);
    }

    public RemoveDeploymentResponseDocument removeDeployment(RemoveDeploymentDocument request) {
        return (RemoveDeploymentResponseDocument) sendReceiveXml(request);
    }

    public UndeployResponseDocument undeploy(UndeployDocument requestUndeploy) {
        return (UndeployResponseDocument) sendReceiveXml(requestUndeploy);
    }

    public DeployResponseDocument deploy(DeployDocument requestDeployDoc) {
        return (DeployResponseDocument) sendReceiveXml(requestDeployDoc);
    }

    public AddSimulationResponseDocument addSimulation(AddSimulationDocument request) {
        return (AddSimulationResponseDocument) sendReceiveXml(request);
    }

    public StopSimulationResponseDocument stopSimulation(StopSimulationDocument request) {
        return (StopSimulationResponseDocument) sendReceiveXml(request);
    }

    public StartSimulationResponseDocument startSimulation(StartSimulationDocument request) {
        return (StartSimulationResponseDocument) sendReceiveXml(request);
    }

    public GetSimulationsResponseDocument getSimulations(GetSimulationsDocument request) {
        return (GetSimulationsResponseDocument) sendReceiveXml(request);
    }

    public GetSimulationDetailResponseDocument getSimulationDetail(GetSimulationDetailDocument request) {
        return (GetSimulationDetailResponseDocument) sendReceiveXml(request);
    }

    public byte[] iterate(IterateStatementDocument request) {
        // Binary-reply requests return the reply body exactly as received, with no decompression
        // or XML parsing, unlike the typed methods above.
        return sendXmlReceiveByteMsg(request);
    }

    public byte[] getStatementsSODA(GetStatementsSODADocument request) {
        return sendXmlReceiveByteMsg(request);
    }

    public byte[] compileEPL(CompileEPLDocument request) {
        return sendXmlReceiveByteMsg(request);
    }

    public byte[] compileExpression(CompileExpressionDocument request) {
        return sendXmlReceiveByteMsg(request);
    }

    public byte[] onDemandQuery(OnDemandQueryDocument request) {
        return sendXmlReceiveByteMsg(request);
    }

    private XmlObject sendReceiveXml(XmlObject xmlObject) {
        if (isUseJMSCorrelId) {
            // A new id per call lets concurrent requests share one reply queue while each waits
            // only for its own answer.
            String correlationId = createRandomString();
            JMSCorrelatedMsgFuture future = new JMSCorrelatedMsgFuture();
            // The future is registered before the request is sent so that even an immediate reply
            // finds it in the map.
            futures.put(correlationId, future);
            try {
                return sendReceiveXml(xmlObject, replyToDestination, future, correlationId);
            } finally {
                // Removes the entry whether the reply arrived, the wait timed out or sending
                // failed; when onMessage already removed it, this is a no-op, and once removed a
                // late reply is dropped.
                futures.remove(correlationId);
            }
        } else {
            TemporaryQueue replyQueue = null;
            JMSReceiveFuture future = null;
            try {
                // Each call gets a private queue, so any message arriving on it belongs to this
                // request and no correlation id is needed.
                replyQueue = producer.getSession().createTemporaryQueue();
                future = new JMSReceiveFuture(producer.getSession(), replyQueue);
                return sendReceiveXml(xmlObject, replyQueue, future, null);
            } catch (JMSException ex) {
                String message = "Error processing request:" + ex.getMessage();
                log.error(message, ex);
                throw new RuntimeException(message, ex);
            } finally {
                // Cancelling the receive future stops it from waiting any longer once the call has
                // returned or failed.
                if (future != null) {
                    future.cancel(true);
                }
                if (replyQueue != null) {
                    try {
                        // Delete failures are only logged at info level so they never replace the
                        // returned result or the exception already propagating.
                        replyQueue.delete();
                    } catch (Exception e) {
                        log.info("Exception encountered during JMS reply-to temporary queue release: " + e.getMessage(), e);
                    }
                }
            }
        }
    }

    private byte[] sendXmlReceiveByteMsg(XmlObject xmlObject) {
        if (isUseJMSCorrelId) {
            // Same CORRELID registration as in sendReceiveXml, but the reply is expected as a raw
            // bytes message.
            String correlationId = createRandomString();
            JMSCorrelatedMsgFuture future = new JMSCorrelatedMsgFuture();
            futures.put(correlationId, future);
            try {
                return sendXmlReceiveByteMsg(xmlObject, replyToDestination, future, correlationId);
            } finally {
                futures.remove(correlationId);
            }
        } else {
            TemporaryQueue replyQueue = null;
            JMSReceiveFuture future = null;
            try {
                // A private temporary queue per call, as in sendReceiveXml, cancelled and deleted
                // in the finally block below.
                replyQueue = producer.getSession().createTemporaryQueue();
                future = new JMSReceiveFuture(producer.getSession(), replyQueue);
                return sendXmlReceiveByteMsg(xmlObject, replyQueue, future, null);
            } catch (JMSException ex) {
                String message = "Error processing request:" + ex.getMessage();
                log.error(message, ex);
                throw new RuntimeException(message, ex);
            } finally {
                if (future != null) {
                    future.cancel(true);
                }
                if (replyQueue != null) {
                    try {
                        replyQueue.delete();
                    } catch (Exception e) {
                        log.info("Exception encountered during JMS reply-to temporary queue release: " + e.getMessage(), e);
                    }
                }
            }
        }
    }

    private XmlObject sendReceiveXml(XmlObject xmlObject, Destination replyQueue, Future<Message> future, String correlationId) {
        String response;

        try {
            XmlOptions options = new XmlOptions();
            // Serializes the request with the default namespace option so the text sent matches
            // the namespace handling used when the reply is parsed below.
            options.setUseDefaultNamespace();
            StringWriter writer = new StringWriter();
            xmlObject.save(writer, options);
            String xmlText = writer.toString();

            // The configured timeout is handed to the producer and is also the longest this thread
            // waits for the reply.
            producer.sendTextMessage(xmlText, replyQueue, config.getTimeoutMilliseconds(), correlationId);

            // If nothing arrives in time, Future.get throws TimeoutException, which the catch
            // below wraps; the null check covers a future completed with no message.
            Message message = future.get(config.getTimeoutMilliseconds(), TimeUnit.MILLISECONDS);
            if (message == null) {
                throw new RuntimeException("No response received within 10 seconds, please check the logs");
            }
            if (message instanceof BytesMessage) {
                BytesMessage bytesMsg = (BytesMessage) message;
                // getBodyLength returns a long but arrays are int-indexed, so an oversized body
                // makes this method return null rather than throw.
                if (bytesMsg.getBodyLength() > Integer.MAX_VALUE) {
                    log.error("Receive message longer then Integer.MAX_VALUE bytes");
                    return null;
                }
                byte[] buf = new byte[(int) bytesMsg.getBodyLength()];
                bytesMsg.readBytes(buf, (int) bytesMsg.getBodyLength());
                try {
                    // Binary XML replies arrive compressed; the decompressed bytes are turned into
                    // text with the platform default charset.
                    byte[] decompressed = CompressDecompressUtil.decompress(buf);
                    response = new String(decompressed);
                } catch (IOException ex) {
                    String error = "Error decompressing message: " + ex.getMessage();
                    log.error(error, ex);
                    throw new RuntimeException(error, ex);
                }
            } else {
                // Any reply that is not a bytes message is cast to TextMessage, so another message
                // type ends in a ClassCastException that the catch below wraps.
                TextMessage textMsg = (TextMessage) message;
                response = textMsg.getText();
            }
        } catch (Exception ex) {
            String message = "Error processing request:" + ex.getMessage();
            log.error(message, ex);
            throw new RuntimeException(message, ex);
        }

        // XmlBeans appends an error object to this list for each problem found while parsing or
        // validating with these options.
        ArrayList validationErrors = new ArrayList();
        XmlOptions options = new XmlOptions();
        options.setErrorListener(validationErrors);
        options.setUseDefaultNamespace();

        XmlObject xmlObjectResponse;

        try {
            // Parses into whatever XmlBeans type matches the root element; the public methods then
            // cast it to their expected response type.
            xmlObjectResponse = XmlObject.Factory.parse(response, options);
        } catch (XmlException e) {
            String error = "Error parsing response message:" + e.getMessage() + " body is " + response;
            log.error(error, e);
            throw new RuntimeException(error, e);
        }

        if (log.isDebugEnabled()) {
            log.debug("Received response object " + xmlObjectResponse.getClass() + " xml " + xmlObjectResponse);
        }

        // Perform validation of the response message and report problems
        boolean valid = xmlObjectResponse.validate(options);
        if (!valid) {
            // Joins all collected errors with ", ": with errors A and B the delimiter is empty
            // before A and ", " before B, giving "A, B".
            StringBuilder buf = new StringBuilder();
            Iterator iter = validationErrors.iterator();
            String delimiter = "";
            while (iter.hasNext()) {
                buf.append(delimiter);
                buf.append(iter.next());
                delimiter = ", ";
            }
            String message = "Error validating response, validation errors: " + buf.toString();
            log.warn(message);
            // Only logged as a warning, yet the caller still receives an exception and never an
            // invalid document.
            throw new RuntimeException(message);
        }

        return xmlObjectResponse;
    }

    private byte[] sendXmlReceiveByteMsg(XmlObject xmlObject, Destination replyQueue, Future<Message> future, String correlationId) {
        try {
            // The request is serialized with toString(), without the default-namespace options
            // used by sendReceiveXml.
            producer.sendTextMessage(xmlObject.toString(), replyQueue, config.getTimeoutMilliseconds(), correlationId);
            // A missed deadline throws TimeoutException from Future.get and is wrapped by the
            // catch below like any other failure.
            Message message = future.get(config.getTimeoutMilliseconds(), TimeUnit.MILLISECONDS);
            if (message == null) {
                throw new RuntimeException("No response received within " + config.getTimeoutMilliseconds() + " milliseconds, please check the logs");
            }
            // Only bytes replies are accepted on this path; a text reply is treated as an error.
            if (!(message instanceof BytesMessage)) {
                throw new RuntimeException("Expected BytesMessage reply, received message object " + message);
            }

            BytesMessage bytesMsg = (BytesMessage) message;
            // Same long-to-int guard as in sendReceiveXml: an oversized body yields null instead
            // of an exception.
            if (bytesMsg.getBodyLength() > Integer.MAX_VALUE) {
                log.error("Receive message longer then Integer.MAX_VALUE bytes");
                return null;
            }
            // The body is copied out whole and returned as is; nothing here decompresses it.
            byte[] buf = new byte[(int) bytesMsg.getBodyLength()];
            bytesMsg.readBytes(buf, (int) bytesMsg.getBodyLength());
            return buf;
        } catch (Exception ex) {
            // Every failure in this method, including the RuntimeExceptions thrown above, reaches
            // the caller as one RuntimeException with this prefix.
            String message = "Error processing request:" + ex.getMessage();
            log.error(message, ex);
            throw new RuntimeException(message, ex);
        }
    }

    /**
     * Creates a random string to represent a correlation id.
     *
     * @return random string
     */
    private String createRandomString() {
        // The id joins the hex form of a random long with the current nanosecond counter; for
        // example, a random value of 255 and a counter of 123456789 give "ff_123456789".
        Random random = new Random(System.currentTimeMillis());
        long randomLong = random.nextLong();
        return Long.toHexString(randomLong) + "_" + System.nanoTime();
    }

    /**
     * Runs on the JMS delivery thread for every message on the shared reply queue, and is only
     * attached as a listener in CORRELID style.
     */
    public void onMessage(Message message) {
        String correlationId;
        try {
            correlationId = message.getJMSCorrelationID();
        } catch (JMSException e) {
            log.error("Exception obtaining the JMS message correlation id: " + e.getMessage(), e);
            // A reply whose correlation id cannot be read matches no request, so it is logged and
            // discarded.
            return;
        }

        // Removing rather than reading guarantees each future fires at most once; a reply with no
        // or an unknown id, or one whose requester already gave up, finds nothing and is ignored.
        JMSCorrelatedMsgFuture future = futures.remove(correlationId);
        if (future == null) {
            return;
        }

        // Completing the future releases the requester thread blocked in its timed get.
        future.fire(message);
    }

    /**
     * Closes the shared reply consumer and deletes the shared temporary reply queue of the CORRELID style.
     */
    public void destroy() {
        // In the per-request style nothing shared was created, so there is nothing to release.
        if (responseConsumer == null) {
            return;
        }
        try {
            // The consumer is closed before its queue is deleted; a failure in either is logged
            // and not rethrown.
            responseConsumer.close();
            ((TemporaryQueue) replyToDestination).delete();
        } catch (JMSException e) {
            log.info("Exception encountered during JMS reply-to temporary queue release: " + e.getMessage(), e);
        }
    }
}
