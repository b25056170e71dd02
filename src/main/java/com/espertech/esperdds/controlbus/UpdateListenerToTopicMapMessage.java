/*
 * Statement listener that forwards each update to a JMS producer as a map message, and exposes the
 * producer's destination and teardown.
 */
package com.espertech.esperdds.controlbus;

import com.espertech.esper.client.EventBean;
import com.espertech.esper.client.UpdateListener;
import com.espertech.esperdds.jms.JMSProducer;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateListenerToTopicMapMessage implements UpdateListener {

    private static Log log = LogFactory.getLog(UpdateListenerToTopicMapMessage.class);

    private final JMSProducer writer;

    public UpdateListenerToTopicMapMessage(JMSProducer writer) {
        this.writer = writer;
    }

    /**
     * newEvents must hold at least one event; only the first is sent, and further new events and
     * all old events are dropped. Date values become epoch milliseconds, so a Date one second
     * after the epoch goes out as 1000L.
     */
    public void update(EventBean[] newEvents, EventBean[] oldEvents) {
        Map<String, Object> events = new HashMap<String, Object>();
        for (String name : newEvents[0].getEventType().getPropertyNames())
        {
            Object value = newEvents[0].get(name);
            if (value instanceof Date) {
                value = ((Date) value).getTime();
            }
            events.put(name, value);
        }
        writer.sendMapMessage(events, null);
    }

    public void destroy()
    {
        writer.destroy();
    }

    public String getDestination()
    {
        return writer.getDestinationName();
    }
}
