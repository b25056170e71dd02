/*
 * Drives simulations through the control bus: each test first defines a Trade schema and a
 * statement S whose listener records every Trade as symbol=price, then adds a two-row simulation
 * built from XML and follows it through validation, start, stop, removal, listing and detail. Each
 * helper wraps one control bus request and returns its status or result, and awaitReceived polls
 * the record because events arrive after the start request has returned.
 */
package com.espertech.esperdds.sim;

import com.espertech.esper.client.EPServiceProviderManager;
import com.espertech.esper.client.EventBean;
import com.espertech.esper.client.UpdateListener;
import com.espertech.esper.servicexml.AddSimulationDocument;
import com.espertech.esper.servicexml.AddSimulationResponse;
import com.espertech.esper.servicexml.AddSimulationResponseDocument;
import com.espertech.esper.servicexml.GetSimulationDetailDocument;
import com.espertech.esper.servicexml.GetSimulationDetailResponse;
import com.espertech.esper.servicexml.GetSimulationsDocument;
import com.espertech.esper.servicexml.SimulationEntry;
import com.espertech.esper.servicexml.StartSimulationDocument;
import com.espertech.esper.servicexml.Status;
import com.espertech.esper.servicexml.StopSimulationDocument;
import com.espertech.esperdds.endpoint.ServerTestSupport;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SimulationJobsTest extends ServerTestSupport {

    /**
     * A copy-on-write list, because the listener can add while the test thread reads the size and
     * contents.
     */
    private final List<String> received = new CopyOnWriteArrayList<String>();

    @Before
    public void createTypeAndListener() {
        createStatement("schema", "create schema Trade(symbol string, price int)");
        createStatement("S", "select * from Trade");
        EPServiceProviderManager.getDefaultProvider().getEPAdministrator().getStatement("S").addListener(new UpdateListener() {
            public void update(EventBean[] newEvents, EventBean[] oldEvents) {
                // Only the first new event of each call is recorded.
                received.add(newEvents[0].get("symbol") + "=" + newEvents[0].get("price"));
            }
        });
    }

    @Test
    public void testAddValidationFailures() throws Exception {
        // Here the second row's content is an element named Unknown, which names no event type; in
        // the next call both rows carry id r1.
        assertValidationFailed(add(false, false, "Unknown", "r2").getAddSimulationResponse().getStatus(), "Unknown");
        assertValidationFailed(add(false, false, "Trade", "r1").getAddSimulationResponse().getStatus(), "not unique");
        // Neither rejected add leaves an entry behind.
        assertEquals(0, list().length);
    }

    @Test
    public void testStartStopRemove() throws Exception {
        // Added with loop on and without startNow, so nothing is sent until start is called.
        String id = add(true, false, "Trade", "r2").getAddSimulationResponse().getSimulatorId();
        assertTrue(received.isEmpty());
        assertTrue(start(id).getStatus());
        awaitReceived(4);
        // Looping replays the rows, so the first four records repeat the pair; the second row's
        // price text is " 20" yet it is recorded as 20.
        assertEquals("[IBM=10, MSFT=20, IBM=10, MSFT=20]", received.subList(0, 4).toString());
        // Starting a simulation that is already running fails, as does starting an unknown id.
        assertFalse(start(id).getStatus());
        assertFalse(start("unknown").getStatus());

        // Stop without remove keeps the entry in the list as STOPPED; stop with remove deletes it,
        // after which start no longer knows the id.
        assertTrue(stop(id, false).getStatus());
        assertEquals("STOPPED", list()[0].getState());
        assertTrue(stop(id, true).getStatus());
        assertEquals(0, list().length);
        assertFalse(start(id).getStatus());
    }

    @Test
    public void testAddStartNowListAndDetail() throws Exception {
        // Started on add and not looping, so the whole record must be exactly the two rows.
        AddSimulationResponse response = add(false, true, "Trade", "r2").getAddSimulationResponse();
        assertTrue(response.toString(), response.getStatus().getStatus());
        String id = response.getSimulatorId();
        awaitReceived(2);
        assertEquals("[IBM=10, MSFT=20]", received.toString());
        SimulationEntry entry = list()[0];
        assertEquals(id, entry.getSimulationId());
        assertEquals("sim1", entry.getHeader().getName());
        assertEquals("two trades", entry.getHeader().getDescription());
        assertFalse(entry.getHeader().getLoop());

        GetSimulationDetailResponse detail = detail(id);
        assertTrue(detail.getStatus().getStatus());
        assertTrue(detail.getResult().getSimulationDetail().getDefinition().contains("<rowId>r2</rowId>"));
        // The first log entry reports the start and the second shows the first row's symbol.
        assertTrue(detail.getResult().getSimulationDetail().getLogEntryArray(0).getText().startsWith("Starting simulation"));
        assertTrue(detail.getResult().getSimulationDetail().getLogEntryArray(1).getText().contains("symbol:IBM"));
        assertEquals("SIMULATION_NOT_FOUND", detail("unknown").getStatus().getCode());
    }

    private AddSimulationResponseDocument add(boolean loop, boolean startNow, String type2, String rowId2) throws Exception {
        // The schedule names rows r1 and r2 at offsets 0 and 0.05, so r1 goes first; the second
        // row's id and its content element come from the parameters, which is how the validation
        // cases are built.
        String xml = "<addSimulation xmlns='urn:dds:controlbus'><startNow>" + startNow + "</startNow>"
                + "<simulation><header><name>sim1</name><description>two trades</description><loop>" + loop + "</loop></header><rows>"
                + "<row><rowId>r1</rowId><content><Trade><symbol>IBM</symbol><price>10</price></Trade></content></row>"
                + "<row><rowId>" + rowId2 + "</rowId><content><" + type2 + "><symbol>MSFT</symbol><price> 20</price></" + type2 + "></content></row>"
                + "</rows><schedule><item><rowId>r1</rowId><offset>0</offset></item><item><rowId>r2</rowId><offset>0.05</offset></item>"
                + "</schedule></simulation></addSimulation>";
        return client.addSimulation(AddSimulationDocument.Factory.parse(xml));
    }

    private Status start(String id) {
        StartSimulationDocument request = StartSimulationDocument.Factory.newInstance();
        request.addNewStartSimulation().setSimulationId(id);
        return client.startSimulation(request).getStartSimulationResponse().getStatus();
    }

    private Status stop(String id, boolean remove) {
        StopSimulationDocument request = StopSimulationDocument.Factory.newInstance();
        request.addNewStopSimulation().setSimulationId(id);
        request.getStopSimulation().setRemove(remove);
        return client.stopSimulation(request).getStopSimulationResponse().getStatus();
    }

    private SimulationEntry[] list() {
        GetSimulationsDocument request = GetSimulationsDocument.Factory.newInstance();
        request.addNewGetSimulations();
        return client.getSimulations(request).getGetSimulationsResponse().getResult().getSimulationEntryArray();
    }

    private GetSimulationDetailResponse detail(String id) {
        GetSimulationDetailDocument request = GetSimulationDetailDocument.Factory.newInstance();
        request.addNewGetSimulationDetail().setSimulationId(id);
        return client.getSimulationDetail(request).getGetSimulationDetailResponse();
    }

    private void assertValidationFailed(Status status, String text) {
        assertFalse(status.getStatus());
        assertEquals("SIMULATION_VALIDATION", status.getCode());
        assertTrue(status.getMessage(), status.getMessage().contains(text));
    }

    /**
     * Returns without failing after at most 100 sleeps of 50 ms, about 5 seconds, leaving any
     * shortfall to the assertion that follows.
     */
    private void awaitReceived(int count) throws InterruptedException {
        for (int i = 0; i < 100 && received.size() < count; i++) {
            Thread.sleep(50);
        }
    }
}
