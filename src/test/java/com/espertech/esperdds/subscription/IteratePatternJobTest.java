/*
 * Checks that an iterate pattern on a statement subscription makes the server resend the
 * statement's current rows each time the pattern fires. No new tick is sent after subscribing, so
 * every update after the first comes from a pattern firing.
 */
package com.espertech.esperdds.subscription;

import com.espertech.esper.servicexml.AddSubscriptionResult;
import com.espertech.esper.servicexml.Iterate;
import com.espertech.esper.servicexml.Resource;
import com.espertech.esperdds.client.config.BatchedService;
import com.espertech.esperdds.client.config.ConfigurationDDS;
import com.espertech.esperdds.endpoint.ServerTestSupport;
import com.espertech.esperdds.spi.io.TypeMapping;

import java.util.Map;

import javax.jms.MessageConsumer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class IteratePatternJobTest extends ServerTestSupport {

    /**
     * A 50 msec batch interval is far shorter than the one-second pattern period, so each firing's
     * rows reach the topic before the next firing.
     */
    @Override
    protected void configure(ConfigurationDDS config) {
        ((BatchedService) config.getChannels().get(0).getService()).setIntervalMSec(50);
    }

    @Test
    public void testPatternRedeliversRowsAtEachFiring() throws Exception {
        createStatement("T", "create schema Tick(id int)");
        createStatement("S1", "select * from Tick");
        sendTick(4);
        MessageConsumer consumer = topicConsumer("esper.data.default");
        Resource resource = statementResource("S1");
        Iterate iterate = resource.getStatementResource().addNewIterate();
        iterate.setPattern("every timer:interval(1 sec)");
        iterate.setRealtime(false);
        iterate.setNow(false);
        AddSubscriptionResult result = subscribe(createSession(), resource, null);

        TypeMapping types = typeMapping(result.getManifest());
        // Each of the two receives waits up to 10 s and expects id 4 again, the last event "select
        // * from Tick" selected, which the statement still holds between firings.
        for (int firing = 0; firing < 2; firing++) {
            assertEquals(4, ((Map<?, ?>) receiveUpdates(consumer, types, 10000).get(0).getNewEvents()[0]).get("id"));
        }
    }
}
