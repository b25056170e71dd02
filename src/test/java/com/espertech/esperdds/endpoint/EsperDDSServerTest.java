/*
 * Checks against an in-process server from ServerTestSupport that the control bus answers a
 * request, that stopping the server frees the broker's port and ends its timer and work-queue
 * threads, and that a correlated reply future accepts a reply fired after its wait has timed out.
 */
package com.espertech.esperdds.endpoint;

import com.espertech.esper.servicexml.GetEngineURIListDocument;
import com.espertech.esper.servicexml.GetEngineURIListResponseDocument;
import com.espertech.esperdds.jms.JMSCorrelatedMsgFuture;

import java.net.ServerSocket;
import java.net.URI;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class EsperDDSServerTest extends ServerTestSupport {

    @Test
    public void testStartAnswersAndStopFreesBrokerPort() throws Exception {
        GetEngineURIListDocument request = GetEngineURIListDocument.Factory.newInstance();
        request.addNewGetEngineURIList();
        GetEngineURIListResponseDocument response = client.getEngineURIList(request);
        assertTrue(response.getGetEngineURIListResponse().getStatus().getStatus());
        // The reply must list exactly one engine, named default.
        assertEquals(Arrays.asList("default"), Arrays.asList(response.getGetEngineURIListResponse().getResult().getEngineUriArray()));

        // stopServer clears the server field, so the @After call that runs later does nothing.
        stopServer();
        // Binding the connector's port throws if the broker still holds it, which fails the test.
        new ServerSocket(new URI(connectorURL).getPort()).close();
        // neither the schedule timer nor a publisher work queue thread outlives the stop
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("SchedulerTimerTask") || thread.getName().contains("-workq-")) {
                thread.join(5000);
                assertFalse(thread.getName(), thread.isAlive());
            }
        }
    }

    @Test
    public void testReplyAfterTimedOutWaitIsDropped() throws Exception {
        JMSCorrelatedMsgFuture future = new JMSCorrelatedMsgFuture();
        // A 1 ms wait with nothing fired returns null; the later fire must then return without
        // throwing for the test to pass.
        assertNull(future.get(1, TimeUnit.MILLISECONDS));
        future.fire(null);
    }
}
