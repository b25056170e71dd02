/*
 * Declares the operations a client can call on the server, one method for each operation. Each of
 * the 38 operation methods takes exactly one request document. Thirty-three of them return a
 * response type named by inserting Response before Document in the request type name, and five
 * return raw bytes. The interface shares no visible state between calls and sets no call order.
 * destroy is the one member that takes no request and returns nothing.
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

/**
 * Nothing in these signatures says whether a call blocks, can return null or throws on failure.
 * Transport, timeouts and error handling come from whichever implementation is in use.
 */
public interface ServerConnection {
    /**
     * The statement operations createStatement and transitionStatement each pair a request with
     * its own response document, as does every document-returning method below.
     */
    public CreateStatementResponseDocument createStatement(CreateStatementDocument request);
    public TransitionStatementResponseDocument transitionStatement(TransitionStatementDocument request);
    /**
     * These lookups cover the engine URI list, statements, resource metadata, statement detail and
     * event type detail. Each answer comes back as a typed response document, not as bytes.
     */
    public GetEngineURIListResponseDocument getEngineURIList(GetEngineURIListDocument request);
    public GetStatementsResponseDocument getStatements(GetStatementsDocument request);
    public GetResourceMetadataResponseDocument getResourceMetadata(GetResourceMetadataDocument request);
    public GetStatementDetailResponseDocument getStatementDetail(GetStatementDetailDocument request);
    public GetEventTypeDetailResponseDocument getEventTypeDetail(GetEventTypeDetailDocument request);
    /**
     * The subscription operations are add, start, audit and remove here, plus refresh further
     * down. refresh is the only method whose name drops the word Subscription, although its
     * request and response types keep it.
     */
    public AddSubscriptionResponseDocument addSubscription(AddSubscriptionDocument request);
    public StartSubscriptionResponseDocument startSubscription(StartSubscriptionDocument request);
    public GetSubscriptionAuditResponseDocument getSubscriptionAudit(GetSubscriptionAuditDocument request);
    public RemoveSubscriptionResponseDocument removeSubscription(RemoveSubscriptionDocument request);
    /**
     * Creating, removing and renewing a session each use a separate request and response pair.
     */
    public CreateSessionResponseDocument createSession(CreateSessionDocument request);
    public RemoveSessionResponseDocument removeSession(RemoveSessionDocument request);
    public RenewSessionResponseDocument renewSession(RenewSessionDocument request);
    /**
     * Reading and writing variables use different request types, so a GetVariablesResponseDocument
     * cannot be passed to setVariables as it is; a SetVariablesDocument has to be built.
     */
    public GetNamedWindowsResponseDocument getNamedWindows(GetNamedWindowsDocument request);
    public GetVariablesResponseDocument getVariables(GetVariablesDocument request);
    public SetVariablesResponseDocument setVariables(SetVariablesDocument request);
    public RefreshSubscriptionResponseDocument refresh(RefreshSubscriptionDocument request);
    /**
     * These six deployment operations cover information and detail lookups, adding and removing a
     * deployment, and separate undeploy and deploy calls.
     */
    public GetDeploymentInformationResponseDocument getDeploymentInformation(GetDeploymentInformationDocument request);
    public GetDeploymentDetailResponseDocument getDeploymentDetail(GetDeploymentDetailDocument request);
    public AddDeploymentResponseDocument addDeployment(AddDeploymentDocument request);
    public RemoveDeploymentResponseDocument removeDeployment(RemoveDeploymentDocument request);
    public UndeployResponseDocument undeploy(UndeployDocument request);
    public DeployResponseDocument deploy(DeployDocument request);
    /**
     * The simulation operations add, stop, start, list and give detail on simulations, each
     * through its own request and response pair.
     */
    public AddSimulationResponseDocument addSimulation(AddSimulationDocument request);
    public StopSimulationResponseDocument stopSimulation(StopSimulationDocument request);
    public StartSimulationResponseDocument startSimulation(StartSimulationDocument request);
    public GetSimulationsResponseDocument getSimulations(GetSimulationsDocument request);
    public GetSimulationDetailResponseDocument getSimulationDetail(GetSimulationDetailDocument request);
    /**
     * These four methods, and onDemandQuery below, return byte[] instead of a response document.
     * The interface gives that payload no type, so the caller decodes it according to the encoding
     * of the implementation in use.
     */
    public byte[] iterate(IterateStatementDocument request);
    public byte[] getStatementsSODA(GetStatementsSODADocument request);
    public byte[] compileEPL(CompileEPLDocument request);
    public byte[] compileExpression(CompileExpressionDocument request);
    /**
     * The dataflow operations list dataflows, instantiate one, list saved instances, and cancel
     * and remove an instance.
     */
    public GetDataflowsResponseDocument getDataflows(GetDataflowsDocument request);
    public InstantiateDataflowResponseDocument instantiateDataflow(InstantiateDataflowDocument request);
    public GetDataflowSavedInstancesResponseDocument getDataflowSavedInstances(GetDataflowSavedInstancesDocument request);
    public CancelRemoveDataflowInstanceResponseDocument cancelRemoveDataflowInstance(CancelRemoveDataflowInstanceDocument request);
    /**
     * Like iterate, query results come back as an untyped byte payload.
     */
    public byte[] onDemandQuery(OnDemandQueryDocument request);

    /**
     * What this call releases, and whether other calls still work after it, depends on the
     * implementation.
     */
    public void destroy();
}
