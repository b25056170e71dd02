package com.espertech.esperdds.subscription;

import com.espertech.esper.client.EPServiceProviderManager;
import com.espertech.esper.servicexml.AddSubscriptionResult;
import com.espertech.esper.servicexml.Resource;
import com.espertech.esperdds.client.config.BatchedService;
import com.espertech.esperdds.client.config.ConfigurationDDS;
import com.espertech.esperdds.endpoint.ServerTestSupport;
import com.espertech.esperdds.publish.EventMessageUpdate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.MessageConsumer;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class SubscriptionJobsTest extends ServerTestSupport {

    private static final String TOPIC = "esper.data.default";

    @Override
    protected void configure(ConfigurationDDS config) {
        ((BatchedService) config.getChannels().get(0).getService()).setIntervalMSec(50);
    }

    @Test
    public void testStatementOutputArrivesDecodedOnTopic() throws Exception {
        createStatement("T", "create schema Tick(symbol string, price double)");
        createStatement("S1", "select * from Tick");
        MessageConsumer consumer = topicConsumer(TOPIC);
        AddSubscriptionResult result = subscribe(createSession(), statementResource("S1"), null);
        assertEquals(TOPIC, result.getDestination());

        sendTick("IBM", 10.5);
        List<EventMessageUpdate> updates = receiveUpdates(consumer, typeMapping(result.getManifest()), 10000);
        assertArrayEquals(new int[] {result.getResourceId()}, updates.get(0).getResourceIds());
        Map<?, ?> row = (Map<?, ?>) updates.get(0).getNewEvents()[0];
        assertEquals("IBM", row.get("symbol"));
        assertEquals(10.5, row.get("price"));
    }

    @Test
    public void testIterateNowDeliversCurrentRowsOnStart() throws Exception {
        createStatement("T", "create schema Tick(symbol string, price double)");
        createStatement("W", "create window W as Tick");
        sendTick("IBM", 1.0);
        sendTick("MSFT", 2.0);
        MessageConsumer consumer = topicConsumer(TOPIC);
        Resource resource = statementResource("W");
        resource.getStatementResource().addNewIterate().setNow(true);
        resource.getStatementResource().getIterate().setRealtime(false);
        AddSubscriptionResult result = subscribe(createSession(), resource, "A1");

        EventMessageUpdate update = receiveUpdates(consumer, typeMapping(result.getManifest()), 10000).get(0);
        assertEquals("A1", update.getOptionalActivationId());
        assertEquals(2, update.getNewEvents().length);
        assertEquals("MSFT", ((Map<?, ?>) update.getNewEvents()[1]).get("symbol"));
    }

    private void sendTick(String symbol, double price) {
        Map<String, Object> tick = new HashMap<String, Object>();
        tick.put("symbol", symbol);
        tick.put("price", price);
        EPServiceProviderManager.getDefaultProvider().getEPRuntime().sendEvent(tick, "Tick");
    }
}
