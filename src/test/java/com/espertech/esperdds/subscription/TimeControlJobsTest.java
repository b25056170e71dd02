/*
 * Tests jobs that move only with engine time: the timer is off, sessions expire after 5000 msec,
 * and the work queue has no threads. The first test shows a tick held back until time is set. It
 * then shows that expiry ends renewal and removes the subscription. The second test reads the
 * subscription audit after two published intervals. audit() sends a request with no criteria and
 * returns the whole result.
 */
package com.espertech.esperdds.subscription;

import com.espertech.esper.servicexml.AddSubscriptionResult;
import com.espertech.esper.servicexml.GetSubscriptionAuditDocument;
import com.espertech.esper.servicexml.GetSubscriptionAuditResult;
import com.espertech.esper.servicexml.RenewSessionDocument;
import com.espertech.esper.servicexml.StatsDestination;
import com.espertech.esperdds.client.config.ConfigurationDDS;
import com.espertech.esperdds.endpoint.ServerTestSupport;
import com.espertech.esperdds.publish.EventMessageUpdate;

import java.util.List;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.MessageConsumer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Jobs driven by time control (timer disabled): batched publishing and session expiry move only
 * through setTimeAndEvaluate; the subscription audit reflects what happened.
 */
public class TimeControlJobsTest extends ServerTestSupport {

    private static final String TOPIC = "esper.data.default";

    @Override
    protected void configure(ConfigurationDDS config) {
        config.getSettings().getTimerSettings().setTimerEnabled(false);
        config.getSettings().getSessionMgmt().setExpiryMSec(5000);
        config.getSettings().getWorkQueue().setNumThreads(0);
    }

    @Test
    public void testTimeDrivesPublishingAndSessionExpiry() throws Exception {
        MessageConsumer consumer = subscribeTicks();
        String sessionId = createSession();
        AddSubscriptionResult result = subscribe(sessionId, statementResource("S1"), null);
        sendTick(1);
        // Timer off: the tick produces no message within 300 ms because engine time has not moved.
        assertNull("published without time moving", consumer.receive(300));

        server.getEndpoint().setTimeAndEvaluate(1000);
        List<EventMessageUpdate> updates = receiveUpdates(consumer, typeMapping(result.getManifest()), 10000);
        assertEquals(1, ((Map<?, ?>) updates.get(0).getNewEvents()[0]).get("id"));

        // At engine time 5000 the configured 5000 msec expiry has been reached, so the renew
        // afterwards reports failure.
        server.getEndpoint().setTimeAndEvaluate(5000);
        RenewSessionDocument renew = RenewSessionDocument.Factory.newInstance();
        renew.addNewRenewSession().setSessionId(sessionId);
        assertFalse(client.renewSession(renew).getRenewSessionResponse().getStatus().getStatus());
        sendTick(2);
        server.getEndpoint().setTimeAndEvaluate(7000);
        // Messages may still arrive after expiry, but the leading int of each body, the entry
        // count, must be 0. The loop ends on the first 300 ms wait with no message.
        for (BytesMessage message; (message = (BytesMessage) consumer.receive(300)) != null; ) {
            assertEquals("entries after expiry", 0, message.readInt());
        }
        // Expiry of the session leaves its subscription listed in state REMOVED.
        assertEquals("REMOVED", audit().getSubscriptionEntries().getSubscriptionEntryArray(0).getState());
    }

    @Test
    public void testSubscriptionAudit() throws Exception {
        subscribeTicks();
        String sessionId = createSession();
        AddSubscriptionResult result = subscribe(sessionId, statementResource("S1"), null);
        sendTick(1);
        server.getEndpoint().setTimeAndEvaluate(1000);
        // One tick published in the interval ending at 1000 gives the destination a total of 1.
        // After the second interval the total is 2.
        assertEquals(1, audit().getStats().getStatsDestinationArray(0).getTotals().getNumEvents());
        sendTick(2);
        server.getEndpoint().setTimeAndEvaluate(2000);

        GetSubscriptionAuditResult audit = audit();
        assertEquals(sessionId, audit.getSessionEntries().getSessionEntryArray(0).getSessionId());
        assertEquals("S1", audit.getResourceEntries().getResourceEntryArray(0).getResource().getStatementResource().getStatementName());
        assertEquals(result.getSubscriptionId(), audit.getSubscriptionEntries().getSubscriptionEntryArray(0).getSubscriptionId());
        assertEquals("STARTED", audit.getSubscriptionEntries().getSubscriptionEntryArray(0).getState());
        assertEquals("CREATED", audit.getAudit().getAuditEntryArray(0).getSessionAudit().getAction());
        // Index 0 must be the session CREATED action and index 3 the subscription STARTED action;
        // the entries in between are not checked.
        assertEquals("STARTED", audit.getAudit().getAuditEntryArray(3).getSubscriptionAudit().getAction());
        StatsDestination stats = audit.getStats().getStatsDestinationArray(0);
        assertEquals(TOPIC, stats.getDestination());
        assertEquals(2, stats.getTotals().getNumEvents());
        // The last stats list holds two items after the two intervals.
        assertEquals(2, stats.getStatsLast().getStatsItemArray().length);
    }

    private GetSubscriptionAuditResult audit() {
        GetSubscriptionAuditDocument request = GetSubscriptionAuditDocument.Factory.newInstance();
        request.addNewGetSubscriptionAudit();
        return client.getSubscriptionAudit(request).getGetSubscriptionAuditResponse().getResult();
    }
}
