/*
 * Replaces the default subject spaces and channels with three, each feeding its own topic, then
 * checks that a subscription's destination is the topic of the space that takes its resource and
 * that updates arrive there, and that a resource no space takes is refused. Updates are read from
 * topic consumers opened before the events are sent, decoded with a type mapping built from each
 * subscription's manifest.
 */
package com.espertech.esperdds.subject;

import com.espertech.esper.servicexml.AddSubscriptionDocument;
import com.espertech.esper.servicexml.AddSubscriptionResult;
import com.espertech.esper.servicexml.Status;
import com.espertech.esperdds.client.config.BatchedService;
import com.espertech.esperdds.client.config.Channel;
import com.espertech.esperdds.client.config.ChannelJMSConfig;
import com.espertech.esperdds.client.config.ConfigurationDDS;
import com.espertech.esperdds.client.config.SubjectSpace;
import com.espertech.esperdds.endpoint.ServerTestSupport;

import java.util.Map;

import javax.jms.MessageConsumer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Subject spaces by include and by exclude expression, each mapped to a channel on its own topic.
 */
public class SubjectSpaceJobsTest extends ServerTestSupport {

    @Override
    protected void configure(ConfigurationDDS config) {
        // Clearing first leaves only the three spaces below, so no other space can take a
        // resource.
        config.getSubjectSpaces().clear();
        config.getChannels().clear();
        addSpace(config, "spaceV", true, "variable != null", "esper.data.v");
        addSpace(config, "spaceA", true, "statement.statementName == 'A1'", "esper.data.a");
        // An exclude entry: spaceB takes statements other than C1, which is what leaves C1 without
        // a space.
        addSpace(config, "spaceB", false, "statement.statementName == 'C1'", "esper.data.b");
    }

    private void addSpace(ConfigurationDDS config, String name, boolean include, String expression, String topic) {
        SubjectSpace space = new SubjectSpace();
        space.addExpression(new SubjectSpace.SubjectSpaceEntry(include, expression));
        config.getSubjectSpaces().put(name, space);
        Channel channel = new Channel();
        channel.setName(name + "Channel");
        channel.setSubjectSpace(name);
        channel.setJms(new ChannelJMSConfig(topic));
        ((BatchedService) channel.getService()).setIntervalMSec(50);
        config.getChannels().add(channel);
    }

    @Test
    public void testEachSpacePublishesOnItsTopic() throws Exception {
        createStatement("T", "create schema Tick(id int)");
        createStatement("A1", "select * from Tick");
        createStatement("B1", "select * from Tick");
        // Consumers are opened before the tick is sent, since a non-durable topic subscriber
        // receives only messages published after it exists.
        MessageConsumer consumerA = topicConsumer("esper.data.a");
        MessageConsumer consumerB = topicConsumer("esper.data.b");
        String sessionId = createSession();
        AddSubscriptionResult a1 = subscribe(sessionId, statementResource("A1"), null);
        AddSubscriptionResult b1 = subscribe(sessionId, statementResource("B1"), null);
        assertEquals("esper.data.a", a1.getDestination());
        assertEquals("esper.data.b", b1.getDestination());

        sendTick(7);
        // The first update on topic a names A1's resource; below, B1's row decodes as a map
        // holding the tick's id 7.
        assertEquals(a1.getResourceId(), receiveUpdates(consumerA, typeMapping(a1.getManifest()), 10000).get(0).getResourceIds()[0]);
        Map<?, ?> row = (Map<?, ?>) receiveUpdates(consumerB, typeMapping(b1.getManifest()), 10000).get(0).getNewEvents()[0];
        assertEquals(7, row.get("id"));

        createStatement("V", "create variable int v = 3");
        MessageConsumer consumerV = topicConsumer("esper.data.v");
        // Started with activation id V1; the variable's current value 3 arrives without any change
        // to it, which is why its consumer was opened before subscribing.
        AddSubscriptionResult v = subscribe(sessionId, variableResource("v"), "V1");
        assertEquals("esper.data.v", v.getDestination());
        row = (Map<?, ?>) receiveUpdates(consumerV, typeMapping(v.getManifest()), 10000).get(0).getNewEvents()[0];
        assertEquals(3, row.get("v"));
    }

    @Test
    public void testResourceNoSpaceAppliesToIsRefused() {
        createStatement("T", "create schema Tick(id int)");
        createStatement("C1", "select * from Tick");
        AddSubscriptionDocument add = AddSubscriptionDocument.Factory.newInstance();
        add.addNewAddSubscription().setSessionId(createSession());
        add.getAddSubscription().setResource(statementResource("C1"));
        Status status = client.addSubscription(add).getAddSubscriptionResponse().getStatus();
        assertFalse(status.getStatus());
        // C1 is neither A1 nor a variable and is excluded by spaceB, so no space applies and the
        // add is refused with code RUNTIME.
        assertEquals("RUNTIME", status.getCode());
        assertTrue(status.getMessage(), status.getMessage().contains("No subject space applies"));
    }
}
