/*
 * Tests the dataflow jobs end to end: listing declared dataflows, instantiating one under an
 * instance name, listing saved instances, and cancelling and removing them. Each test declares
 * MyFlow through the base class's createStatement and then drives everything else through the
 * client. The instantiate and savedInstances helpers hide the request-building steps. Failures
 * come back as a false Status whose message names the problem and does not throw.
 */
package com.espertech.esperdds.controlbus;

import com.espertech.esper.servicexml.CancelRemoveDataflowInstanceDocument;
import com.espertech.esper.servicexml.DataflowSavedInstance;
import com.espertech.esper.servicexml.GetDataflowSavedInstancesDocument;
import com.espertech.esper.servicexml.GetDataflowsDocument;
import com.espertech.esper.servicexml.GetDataflowsResult;
import com.espertech.esper.servicexml.InstantiateDataflowDocument;
import com.espertech.esper.servicexml.Status;
import com.espertech.esper.servicexml.TransitionStatementDocument;
import com.espertech.esperdds.endpoint.ServerTestSupport;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DataflowJobsTest extends ServerTestSupport {

    /**
     * Compared verbatim with the expression text that getDataflows returns for MyFlow.
     */
    private static final String EPL = "create dataflow MyFlow BeaconSource -> out {}";

    @Test
    public void testGetDataflowsListsStartedOnly() {
        createStatement("flowStmt", EPL);
        createStatement("otherStmt", "create dataflow Stopped BeaconSource -> out {}");
        // Stopping otherStmt through the transition job is what should keep its dataflow, Stopped,
        // out of the listing, so exactly one dataflow is expected.
        TransitionStatementDocument stop = TransitionStatementDocument.Factory.newInstance();
        stop.addNewTransitionStatement().setName("otherStmt");
        stop.getTransitionStatement().setState("STOPPED");
        assertTrue(client.transitionStatement(stop).getTransitionStatementResponse().getStatus().getStatus());

        GetDataflowsDocument request = GetDataflowsDocument.Factory.newInstance();
        request.addNewGetDataflows();
        GetDataflowsResult result = client.getDataflows(request).getGetDataflowsResponse().getResult();
        assertEquals(1, result.sizeOfDataflowArray());
        assertEquals("MyFlow", result.getDataflowArray(0).getName());
        assertEquals(EPL, result.getDataflowArray(0).getExpression());
    }

    @Test
    public void testInstantiateListCancelRemove() {
        createStatement("flowStmt", EPL);
        // A successful instantiation then shows up as one saved instance in RUNNING state.
        assertTrue(instantiate("inst1", "MyFlow").getStatus());

        DataflowSavedInstance[] saved = savedInstances();
        assertEquals(1, saved.length);
        assertEquals("MyFlow", saved[0].getDataflowName());
        assertEquals("inst1", saved[0].getInstanceName());
        // The instance id reported equals the instance name given.
        assertEquals("inst1", saved[0].getInstanceId());
        assertEquals("RUNNING", saved[0].getState());

        CancelRemoveDataflowInstanceDocument cancel = CancelRemoveDataflowInstanceDocument.Factory.newInstance();
        cancel.addNewCancelRemoveDataflowInstance().setInstanceName("inst1");
        // Cancel-remove takes only the instance name, and the instance list is empty afterwards.
        assertTrue(client.cancelRemoveDataflowInstance(cancel).getCancelRemoveDataflowInstanceResponse().getStatus().getStatus());
        assertEquals(0, savedInstances().length);

        // An unknown dataflow name fails, and the message names it.
        Status unknown = instantiate("inst2", "NoSuchFlow");
        assertFalse(unknown.getStatus());
        assertTrue(unknown.getMessage(), unknown.getMessage().contains("NoSuchFlow"));
    }

    @Test
    public void testDuplicateInstanceNameFails() {
        createStatement("flowStmt", EPL);
        assertTrue(instantiate("inst1", "MyFlow").getStatus());
        // Reusing an instance name fails with "already exists", and the count stays 1, so the
        // failed call neither adds nor replaces an instance.
        Status duplicate = instantiate("inst1", "MyFlow");
        assertFalse(duplicate.getStatus());
        assertTrue(duplicate.getMessage(), duplicate.getMessage().contains("already exists"));
        assertEquals(1, savedInstances().length);
    }

    /**
     * Returns only the Status part of the response, which holds the flag and message the tests
     * check.
     */
    private Status instantiate(String instanceName, String dataflowName) {
        InstantiateDataflowDocument request = InstantiateDataflowDocument.Factory.newInstance();
        request.addNewInstantiateDataflow().setInstanceName(instanceName);
        request.getInstantiateDataflow().setDataflowName(dataflowName);
        return client.instantiateDataflow(request).getInstantiateDataflowResponse().getStatus();
    }

    /**
     * Lists every saved instance, since the request sets no filter.
     */
    private DataflowSavedInstance[] savedInstances() {
        GetDataflowSavedInstancesDocument request = GetDataflowSavedInstancesDocument.Factory.newInstance();
        request.addNewGetDataflowSavedInstances();
        return client.getDataflowSavedInstances(request).getGetDataflowSavedInstancesResponse().getResult().getDataflowSavedInstanceArray();
    }
}
