/*
 * Static helpers. emptyQueue drains a queue or topic on a session of its own, reading and
 * acknowledging messages until a short receive comes back empty. printMessage turns a message into
 * readable text, as JMSProducer does in its debug logging.
 */
package com.espertech.esperdds.jms;

import java.util.Enumeration;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

/**
 * Set of utility methods for JMS.
 */
public class JMSUtil
{
    public static void emptyQueue(JMSConnectionContext context, String destinationName, boolean isTopic) {
        Session session = null;
        try {
            session = context.getConnection().createSession(false, Session.CLIENT_ACKNOWLEDGE);
            Destination destination;
            if (isTopic)
            {
                destination = session.createTopic(destinationName);
            }
            else
            {
                destination = session.createQueue(destinationName);
            }
            MessageConsumer consumer = session.createConsumer(destination);
            while (true)
            {
                // Each receive waits at most 1 ms, so the loop ends at the first millisecond
                // without a message. The connection must already be started through
                // JMSConnectionContext.start, since a stopped connection delivers nothing and the
                // loop would end at once.
                Message msg = consumer.receive(1L);
                if (msg == null)
                {
                    break;
                }
                // In CLIENT_ACKNOWLEDGE mode this acknowledges every message the session has
                // consumed so far, so none of the drained messages is redelivered.
                msg.acknowledge();
            }
            consumer.close();
            session.close();
        }
        catch (JMSException ex)
        {
            String message = "Error obtaining session, destination or consumer";
            if (session != null) {
                try {
                    // Closing the session closes its consumer too.
                    session.close();
                } catch (JMSException e) {
                    // the first error is the one reported
                }
            }
            throw JMSRuntimeException.convert(message, ex);
        }
    }

    public static String printMessage(Message message)
    {
        if (message instanceof MapMessage)
        {
            MapMessage mapMessage = (MapMessage) message;
            StringBuilder buf = new StringBuilder();
            try
            {
                String delimiter = "";
                // Reads the message properties, not its map body, which matches how
                // JMSProducer.sendMapMessage stores values; properties a=1 and b=x give a=1, b=x.
                for (Enumeration e = mapMessage.getPropertyNames(); e.hasMoreElements();)
                {
                    buf.append(delimiter);
                    String key = (String)e.nextElement();
                    buf.append(key);
                    buf.append("=");
                    buf.append(mapMessage.getObjectProperty(key));
                    delimiter = ", ";
                }
            }
            catch (JMSException e)
            {
                throw new RuntimeException(e);
            }
            return buf.toString();
        }
        else if (message instanceof TextMessage)
        {
            try
            {
                return ((TextMessage)message).getText();
            }
            catch (JMSException e)
            {
                throw new RuntimeException(e);
            }
        }
        else
        {
            // Other kinds, such as bytes messages, fall back to the provider's toString.
            return message.toString();
        }
    }
}
