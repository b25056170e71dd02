package com.espertech.esperdds.jms;

import java.util.Date;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writer that sends messages to a JMS queue or topic.
 */
public class JMSProducer
{
    private static final Log log = LogFactory.getLog(JMSProducer.class);

    private final Session session;
    private final MessageProducer producer;
    private final String destinationName;
    private final boolean isTopic;
    /**
     * When true, destroy closes the session along with the producer.
     */
    private final boolean isOwnsSession;

    /**
     * Ctor. Set isOwnsSession to true if the session is exclusively used by the producer
     * and false if used by other.
     * @param session is the JMS session
     * @param producer is the JMS producer
     * @param destinationName the name of the destination
     * @param isTopic true to indicate a topic, false for queue
     * @param isOwnsSession true for producer-managed session, false for externally managed session
     */
    public JMSProducer(Session session, MessageProducer producer, String destinationName, boolean isTopic, boolean isOwnsSession)
    {
        this.session = session;
        this.producer = producer;
        this.destinationName = destinationName;
        this.isTopic = isTopic;
        this.isOwnsSession = isOwnsSession;
    }

    /**
     * Values go in as message properties, not map body entries, which is why printMessage reads
     * them back with getObjectProperty.
     */
    public void sendMapMessage(Map<String, Object> values, String correlationId) throws JMSRuntimeException
    {
        MapMessage mapMessage;
        try {
            mapMessage = session.createMapMessage();
        }
        catch (JMSException e) {
            String text = "Failed to create message";
            log.error(text, e);
            // This throws a plain RuntimeException rather than the declared JMSRuntimeException.
            throw new RuntimeException(text, e);
        }

        try {
            for (Map.Entry<String, Object> entry : values.entrySet())
            {
                // JMS properties accept only primitive wrappers and String, so a Date is sent as
                // its toString text.
                if (entry.getValue() instanceof Date) {
                    Date date = (Date)entry.getValue();
                    mapMessage.setObjectProperty(entry.getKey(), date.toString());
                }
                else {
                    mapMessage.setObjectProperty(entry.getKey(), entry.getValue());
                }
            }

            if (log.isDebugEnabled()) {
                log.debug("Sending message to " + this + " : " + JMSUtil.printMessage(mapMessage));
            }

            // A null correlation id leaves the header unset.
            if (correlationId != null)
            {
                mapMessage.setJMSCorrelationID(correlationId);
            }
            producer.send(mapMessage);
        }
        catch (JMSException ex)
        {
            String text = "Failed to send message";
            log.error(text, ex);
            throw new RuntimeException(text, ex);
        }

        log.debug("Message sent");
    }

    /**
     * Sends the string as a text message.
     * @param messageBody string content to send
     * @param replyToQueue reply-to JMS destination
     * @param expiration is the expiration time
     * @param correlationId is the correlation
     * @throws com.espertech.esperdds.jms.JMSRuntimeException for JMS problems
     */
    public void sendTextMessage(String messageBody, Destination replyToQueue, long expiration, String correlationId) throws JMSRuntimeException
    {
        TextMessage textMessage;
        try {
            textMessage = session.createTextMessage();
        }
        catch (JMSException e) {
            String text = "Failed to create message";
            log.error(text, e);
            throw new RuntimeException(text, e);
        }

        try {
            textMessage.setText(messageBody);
            textMessage.setJMSReplyTo(replyToQueue);
            if (correlationId != null)
            {
                textMessage.setJMSCorrelationID(correlationId);
            }

            if (log.isDebugEnabled()) {
                log.debug("Sending message to " + this);
            }

            // Time to live is in milliseconds, and 0 means the message never expires. It is set on
            // the shared producer, so it also applies to later sendMapMessage calls.
            producer.setTimeToLive(expiration);
            producer.send(textMessage);
        }
        catch (JMSException ex)
        {
            String text = "Failed to send message";
            log.error(text, ex);
            throw new RuntimeException(text, ex);
        }
        log.debug("Message sent");
    }

    /**
     * The body bytes are written unchanged. Creating, populating and sending each log their own
     * message, so the log shows which step failed.
     */
    private void sendMessage(byte[] body, String correlationId) throws JMSRuntimeException
    {
        BytesMessage message = null;
        try {
            message = session.createBytesMessage();
        }
        catch (JMSException ex)
        {
            String text = "Failed to create message";
            log.error(text, ex);
            throw new RuntimeException(text, ex);
        }

        try {
            message.writeBytes(body);
        }
        catch (JMSException ex)
        {
            String text = "Failed to populate message";
            log.error(text, ex);
            throw new RuntimeException(text, ex);
        }

        try {
            if (correlationId != null)
            {
                message.setJMSCorrelationID(correlationId);
            }
            producer.send(message);
        }
        catch (JMSException ex)
        {
            String text = "Failed to send message";
            log.error(text, ex);
            throw new RuntimeException(text, ex);
        }
        log.debug("Message sent");
    }

    /**
     * With an externally managed session, only the producer is closed. If closing the producer
     * throws, the session close is skipped.
     */
    public void destroy()
    {
        log.debug("Closing JMS Producer");
        try {
            producer.close();
            if (isOwnsSession)
            {
                session.close();
            }
        }
        catch (JMSException ex)
        {
            String message = "Failed to close producer and session";
            log.error(message, ex);
        }
    }

    /**
     * Returns the session of the producer.
     * @return session associated to producer
     */
    public Session getSession() {
        return session;
    }

    public String toString()
    {
        // Appears in debug log lines, for example "orders (queue)".
        return destinationName + " (" + (isTopic ? "topic" : "queue") + ")";
    }

    public String getDestinationName()
    {
        return destinationName;
    }

    public MessageProducer getProducer() {
        return producer;
    }
}
