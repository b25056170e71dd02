/*
 * Runs the session and subscription service calls end to end: create, renew and remove sessions,
 * then add, refresh and remove subscriptions. Data is read decoded from the topic
 * "esper.data.default". The tests also check the status codes for removed or unknown sessions and
 * subscription ids, and the delivery of current rows when a subscription starts with iterate now.
 * The private helpers each build one request document and return the Status from its response.
 */
package com.espertech.esperdds.subscription;

import com.espertech.esper.servicexml.AddSubscriptionDocument;
import com.espertech.esper.servicexml.AddSubscriptionResult;
import com.espertech.esper.servicexml.CreateSessionDocument;
import com.espertech.esper.servicexml.CreateSessionResult;
import com.espertech.esper.servicexml.RefreshSubscriptionDocument;
import com.espertech.esper.servicexml.RemoveSessionDocument;
import com.espertech.esper.servicexml.RemoveSubscriptionDocument;
import com.espertech.esper.servicexml.RenewSessionDocument;
import com.espertech.esper.servicexml.Resource;
import com.espertech.esper.servicexml.StartSubscriptionDocument;
import com.espertech.esper.servicexml.Status;
import com.espertech.esperdds.client.config.BatchedService;
import com.espertech.esperdds.client.config.ConfigurationDDS;
import com.espertech.esperdds.endpoint.ServerTestSupport;
import com.espertech.esperdds.publish.EventMessageUpdate;
import com.espertech.esperdds.spi.io.TypeMapping;

import java.util.List;
import java.util.Map;

import javax.jms.MessageConsumer;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SubscriptionJobsTest extends ServerTestSupport {

    private static final String TOPIC = "esper.data.default";

    @Override
    protected void configure(ConfigurationDDS config) {
        ((BatchedService) config.getChannels().get(0).getService()).setCount(1);
        config.getSettings().getWorkQueue().setNumThreads(0);
    }

    @Test
    public void testSessionCreateRenewRemove() {
        CreateSessionDocument request = CreateSessionDocument.Factory.newInstance();
        request.addNewCreateSession().setClientConnectionString("c");
        CreateSessionResult result = client.createSession(request).getCreateSessionResponse().getResult();
        // configure sets no session expiry here, so the reported timeout of 60000 is what the
        // server hands out without one.
        assertEquals(60000, result.getSessionTimeoutMSec());
        String sessionId = result.getSessionId();
        assertTrue(renew(sessionId).getStatus());
        assertTrue(removeSession(sessionId).getStatus());
        // After removal, both renew and a second remove reject the id with SESSION_NOT_VALID
        // instead of reporting success.
        assertEquals("SESSION_NOT_VALID", renew(sessionId).getCode());
        assertEquals("SESSION_NOT_VALID", removeSession(sessionId).getCode());
    }

    @Test
    public void testStatementOutputArrivesDecodedOnTopic() throws Exception {
        MessageConsumer consumer = subscribeTicks();
        AddSubscriptionResult result = subscribe(createSession(), statementResource("S1"), null);
        assertEquals(TOPIC, result.getDestination());

        sendTick(7);
        List<EventMessageUpdate> updates = receiveUpdates(consumer, typeMapping(result.getManifest()), 10000);
        // The update names exactly one resource, the one the subscription was given.
        assertArrayEquals(new int[] {result.getResourceId()}, updates.get(0).getResourceIds());
        assertEquals(7, ((Map<?, ?>) updates.get(0).getNewEvents()[0]).get("id"));
    }

    @Test
    public void testIterateNowDeliversCurrentRowsOnStart() throws Exception {
        createStatement("T", "create schema Tick(id int)");
        createStatement("W", "create window W as Tick");
        createStatement("V", "create variable int v = 3");
        sendTick(1);
        sendTick(2);
        MessageConsumer consumer = topicConsumer(TOPIC);
        String sessionId = createSession();
        Resource statement = statementResource("W");
        // Iterate with now true and realtime false delivers the window's current rows when the
        // subscription starts, tagged with activation id A1. Ticks 1 and 2 give two rows, the
        // second with id 2.
        statement.getStatementResource().addNewIterate().setNow(true);
        statement.getStatementResource().getIterate().setRealtime(false);
        EventMessageUpdate update = firstUpdate(consumer, subscribe(sessionId, statement, "A1"));
        assertEquals("A1", update.getOptionalActivationId());
        assertEquals(2, update.getNewEvents().length);
        assertEquals(2, ((Map<?, ?>) update.getNewEvents()[1]).get("id"));

        Resource variable = variableResource("v");
        variable.getVariableResource().addNewIterate().setNow(true);
        // A variable subscription with iterate now gets the current value 3 at start without any
        // change to the variable.
        update = firstUpdate(consumer, subscribe(sessionId, variable, "A2"));
        assertEquals("A2", update.getOptionalActivationId());
        assertEquals(3, ((Map<?, ?>) update.getNewEvents()[0]).get("v"));

        // The on-demand query gets both window rows at start with no iterate element set.
        update = firstUpdate(consumer, subscribe(sessionId, onDemandQueryResource("select * from W"), "A3"));
        assertEquals("A3", update.getOptionalActivationId());
        assertEquals(2, update.getNewEvents().length);
    }

    /**
     * Decodes with this subscription's own manifest and fails the test when nothing arrives within
     * 10 s.
     */
    private EventMessageUpdate firstUpdate(MessageConsumer consumer, AddSubscriptionResult result) throws Exception {
        List<EventMessageUpdate> updates = receiveUpdates(consumer, typeMapping(result.getManifest()), 10000);
        assertFalse(updates.isEmpty());
        return updates.get(0);
    }

    @Test
    public void testRefreshRemoveAndSharedResource() throws Exception {
        MessageConsumer consumer = subscribeTicks();
        AddSubscriptionResult first = subscribe(createSession(), statementResource("S1"), null);
        AddSubscriptionResult second = subscribe(createSession(), statementResource("S1"), null);
        // Two sessions subscribing to the same statement share one resource id but get distinct
        // subscription ids.
        assertEquals(first.getResourceId(), second.getResourceId());
        assertFalse(first.getSubscriptionId().equals(second.getSubscriptionId()));
        TypeMapping types = typeMapping(first.getManifest());

        sendTick(1);
        // Two subscriptions exist, yet one tick gives one update, because they share the resource.
        assertEquals(1, receiveUpdates(consumer, types, 10000).size());
        RefreshSubscriptionDocument refresh = RefreshSubscriptionDocument.Factory.newInstance();
        refresh.addNewRefreshSubscription().setSubscriptionId(second.getSubscriptionId());
        refresh.getRefreshSubscription().setActivationId("R1");
        // The refresh sends no new tick, yet it resends the current row (id 1), tagged with R1,
        // for the second subscription.
        assertTrue(client.refresh(refresh).getRefreshSubscriptionResponse().getStatus().getStatus());
        EventMessageUpdate update = receiveUpdates(consumer, types, 10000).get(0);
        assertEquals("R1", update.getOptionalActivationId());
        assertEquals(1, ((Map<?, ?>) update.getNewEvents()[0]).get("id"));

        assertTrue(removeSubscription(first.getSubscriptionId()).getStatus());
        sendTick(2);
        // Removing the first subscription leaves the second active, so tick 2 still yields one
        // update. After both are removed, a 500 ms wait for tick 3 sees nothing.
        assertEquals(1, receiveUpdates(consumer, types, 10000).size());
        assertTrue(removeSubscription(second.getSubscriptionId()).getStatus());
        sendTick(3);
        assertTrue(receiveUpdates(consumer, types, 500).isEmpty());
    }

    @Test
    public void testInvalidSessionAndUnknownSubscription() {
        createStatement("T", "create schema Tick(id int)");
        AddSubscriptionDocument add = AddSubscriptionDocument.Factory.newInstance();
        add.addNewAddSubscription().setSessionId("nosuch");
        add.getAddSubscription().setResource(statementResource("T"));
        // Adding a subscription under an unknown session fails with SESSION_NOT_VALID rather than
        // creating anything.
        assertEquals("SESSION_NOT_VALID", client.addSubscription(add).getAddSubscriptionResponse().getStatus().getCode());

        StartSubscriptionDocument start = StartSubscriptionDocument.Factory.newInstance();
        start.addNewStartSubscription().setSubscriptionId("nosuch_1");
        assertEquals("SUBSCRIPTIONID_NOT_VALID", client.startSubscription(start).getStartSubscriptionResponse().getStatus().getCode());
        assertEquals("SUBSCRIPTIONID_NOT_VALID", removeSubscription("nosuch_1").getCode());
        // The earlier failures leave the service able to create a new session.
        assertTrue(createSession().length() > 0);
    }

    private Status renew(String sessionId) {
        RenewSessionDocument request = RenewSessionDocument.Factory.newInstance();
        request.addNewRenewSession().setSessionId(sessionId);
        return client.renewSession(request).getRenewSessionResponse().getStatus();
    }

    private Status removeSession(String sessionId) {
        RemoveSessionDocument request = RemoveSessionDocument.Factory.newInstance();
        request.addNewRemoveSession().setSessionId(sessionId);
        return client.removeSession(request).getRemoveSessionResponse().getStatus();
    }

    private Status removeSubscription(String subscriptionId) {
        RemoveSubscriptionDocument request = RemoveSubscriptionDocument.Factory.newInstance();
        request.addNewRemoveSubscription().setSubscriptionId(subscriptionId);
        return client.removeSubscription(request).getRemoveSubscriptionResponse().getStatus();
    }
}
