/*
 * Tests subscriptions to statement sets, variables, on-demand queries and engine metrics. The
 * engine timer is off and the work queue has no threads, and nothing is published until a test
 * calls setTimeAndEvaluate, so each test acts and then moves time before reading. Updates arrive
 * on the consumer kept in a field and are decoded with a TypeMapping. That mapping comes from the
 * subscription manifest, or merges several manifests when one receive must decode several
 * subscriptions.
 */
package com.espertech.esperdds.subscription;

import com.espertech.esper.client.EPServiceProviderManager;
import com.espertech.esper.servicexml.AddSubscriptionResult;
import com.espertech.esper.servicexml.EngineResourceType;
import com.espertech.esper.servicexml.RemoveSubscriptionDocument;
import com.espertech.esper.servicexml.Resource;
import com.espertech.esperdds.client.config.ConfigurationDDS;
import com.espertech.esperdds.endpoint.ServerTestSupport;
import com.espertech.esperdds.event.DeliveryMetricEvent;
import com.espertech.esperdds.event.EngineMetricEvent;
import com.espertech.esperdds.event.FilterMetricEvent;
import com.espertech.esperdds.publish.EventMessageUpdate;
import com.espertech.esperdds.spi.io.TypeMapping;
import com.espertech.esperdds.spi.io.TypeMappingImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jms.MessageConsumer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Statement set, variable, on-demand query and engine resources, published as time is set.
 */
public class ResourceJobsTest extends ServerTestSupport {

    /**
     * Assigned at the start of each test and read by metrics(), so metrics() can only run after
     * the test has set it.
     */
    private MessageConsumer consumer;

    @Override
    protected void configure(ConfigurationDDS config) {
        // With the timer off, engine time moves only through setTimeAndEvaluate, which gives the
        // tests exact control over when intervals end.
        config.getSettings().getTimerSettings().setTimerEnabled(false);
        config.getSettings().getWorkQueue().setNumThreads(0);
    }

    @Test
    public void testStatementSetFollowsNewStatements() throws Exception {
        consumer = subscribeTicks();
        Resource set = Resource.Factory.newInstance();
        set.addNewStatementSetResource().setEngineUri("default");
        set.getStatementSetResource().setFilterExpression("name =^ 'S'");
        AddSubscriptionResult result = subscribe(createSession(), set, null);
        // S2 is created after the set subscription exists, so S2 showing up among the targets
        // shows the set follows statements added later.
        createStatement("S2", "select * from Tick");
        server.getEndpoint().setTimeAndEvaluate(1000);
        sendTick(1);
        server.getEndpoint().setTimeAndEvaluate(2000);

        TypeMapping types = new TypeMappingImpl();
        Set<String> targets = new HashSet<String>();
        for (EventMessageUpdate update : receiveUpdates(consumer, types, 10000)) {
            assertEquals(result.getResourceId(), update.getResourceIds()[0]);
            assertEquals(1, ((Map<?, ?>) update.getNewEvents()[0]).get("id"));
            String target = types.getTypes().get(update.getTypeId()).getTargetXML();
            // The non-greedy prefix stops at the first name element; (?s) lets it cross line
            // breaks. For example "<x><name>S2</name></x>" becomes "S2", so the set collects bare
            // statement names.
            targets.add(target.replaceAll("(?s).*?<name>(\\w+)<.*", "$1"));
        }
        // The one tick with id 1 reaches both S1 and S2, and each update carries the set
        // subscription's single resource id.
        assertEquals(new HashSet<String>(Arrays.asList("S1", "S2")), targets);
    }

    @Test
    public void testVariableValueOnChange() throws Exception {
        consumer = subscribeTicks();
        createStatement("V", "create variable int v = 1");
        AddSubscriptionResult result = subscribe(createSession(), variableResource("v"), null);
        // The value changes after subscribing, so the expected value 5 comes from the change
        // callback rather than from subscribe time. Moving time to 1000 then lets it be published.
        EPServiceProviderManager.getDefaultProvider().getEPRuntime().setVariableValue("v", 5);
        server.getEndpoint().setTimeAndEvaluate(1000);
        assertEquals(5, ((Map<?, ?>) receiveUpdates(consumer, typeMapping(result.getManifest()), 10000).get(0).getNewEvents()[0]).get("v"));
    }

    @Test
    public void testOnDemandQueryRows() throws Exception {
        consumer = subscribeTicks();
        createStatement("W", "create window W as Tick");
        sendTick(1);
        sendTick(2);
        Resource query = onDemandQueryResource("select * from W");
        String sessionId = createSession();
        AddSubscriptionResult result = subscribe(sessionId, query, "act1");
        server.getEndpoint().setTimeAndEvaluate(1000);
        EventMessageUpdate update = receiveUpdates(consumer, typeMapping(result.getManifest()), 10000).get(0);
        assertEquals("act1", update.getOptionalActivationId());
        // The window holds ticks 1 and 2 in send order, so the second row has id 2.
        assertEquals(2, ((Map<?, ?>) update.getNewEvents()[1]).get("id"));

        // removed and subscribed again: a new handler delivers the rows again
        RemoveSubscriptionDocument remove = RemoveSubscriptionDocument.Factory.newInstance();
        remove.addNewRemoveSubscription().setSubscriptionId(result.getSubscriptionId());
        client.removeSubscription(remove);
        // The same session and query are subscribed again under act2, and the earlier manifest
        // still decodes the rows of this new subscription.
        subscribe(sessionId, query, "act2");
        server.getEndpoint().setTimeAndEvaluate(2000);
        assertEquals("act2", receiveUpdates(consumer, typeMapping(result.getManifest()), 10000).get(0).getOptionalActivationId());
    }

    @Test
    public void testEngineMetricsEachInterval() throws Exception {
        consumer = subscribeTicks();
        String sessionId = createSession();
        TypeMapping types = new TypeMappingImpl();
        for (EngineResourceType.Enum type : new EngineResourceType.Enum[] {EngineResourceType.ENGINEMETRICS, EngineResourceType.FILTERMETRICS, EngineResourceType.DELIVERYMETRICS}) {
            Resource engine = Resource.Factory.newInstance();
            engine.addNewEngineResource().setEngineUri("default");
            engine.getEngineResource().setType(type);
            // The three metric subscriptions share one session, and their manifest types are
            // merged into one mapping so a single receive can decode all three event classes.
            types.getTypes().putAll(typeMapping(subscribe(sessionId, engine, null).getManifest()).getTypes());
        }
        sendTick(1);
        server.getEndpoint().setTimeAndEvaluate(1000);
        Map<Class<?>, Object> metrics = metrics(types);
        // After one tick and the interval ending at 1000: one event evaluated, one Tick filter
        // match and one delivery for S1.
        assertEquals(1, ((EngineMetricEvent) metrics.get(EngineMetricEvent.class)).getEvaluatedCount());
        assertEquals(Collections.singletonMap("Tick", 1L), ((FilterMetricEvent) metrics.get(FilterMetricEvent.class)).getEntries());
        assertEquals(Collections.singletonMap("S1", 1L), ((DeliveryMetricEvent) metrics.get(DeliveryMetricEvent.class)).getEntries());

        sendTick(2);
        sendTick(3);
        server.getEndpoint().setTimeAndEvaluate(2000);
        // Ticks 2 and 3 give a Tick count of 2, not a running 3, so filter counts cover only the
        // latest interval.
        assertEquals(Collections.singletonMap("Tick", 2L), ((FilterMetricEvent) metrics(types).get(FilterMetricEvent.class)).getEntries());
    }

    /**
     * Keys each update's first new event by its class, so the last update per metric type wins.
     * The size check fails if any of the three metric types sent nothing.
     */
    private Map<Class<?>, Object> metrics(TypeMapping types) throws Exception {
        Map<Class<?>, Object> metrics = new HashMap<Class<?>, Object>();
        for (EventMessageUpdate update : receiveUpdates(consumer, types, 10000)) {
            metrics.put(update.getNewEvents()[0].getClass(), update.getNewEvents()[0]);
        }
        assertEquals(3, metrics.size());
        return metrics;
    }
}
