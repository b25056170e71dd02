/*
 * Wraps one JMS session and a consumer on a single destination, and creates that consumer as soon
 * as the object is built. Messages are taken either by polling with receive or by a listener given
 * to setListener. Rollback swaps in a fresh consumer on the same session and destination, and
 * destroy closes the consumer and then the session. JMS errors are logged and rethrown unchecked,
 * except while closing, where they are only logged.
 */
package com.espertech.esperdds.jms;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JMSConsumer
{
    private static final Log log = LogFactory.getLog(JMSConsumer.class);

    private final Session session;
    private final Destination destination;
    /**
     * Not final because rollback replaces it; session and destination are kept so that it can be
     * rebuilt.
     */
    private MessageConsumer consumer;

    /**
     * Ctor.
     * @param session is the JMS session.
     * @param destination is the JMS destination to consume from
     */
    public JMSConsumer(Session session, Destination destination) throws JMSException
    {
        this.session = session;
        this.destination = destination;
        this.consumer = session.createConsumer(destination);
    }

    public void destroy()
    {
        try {
            consumer.close();
            session.close();
        }
        catch (JMSException ex)
        {
            log.error(".destroy Error closing consumer and session", ex);
        }
    }
    
    public Message receive(long msecTimeout) throws JMSRuntimeException
    {
        try {
            // Returns null if nothing arrives within msecTimeout; under JMS a timeout of 0 waits
            // with no limit.
            return consumer.receive(msecTimeout);
        }
        catch (JMSException ex)
        {
            String text = "Error reading message";
            log.error(".read " + text, ex);
            throw new RuntimeException(text, ex);
        }
    }

    /**
     * Rollbacks the consumer by closing it and creating a new one.
     */
    public void rollback()
    {
        try {
            log.debug("closing consumer");
            // A close failure is only logged, so a replacement is still created.
            consumer.close();
        }
        catch (JMSException ex)
        {
            String message = "Error closing consumer";
            log.error(message, ex);
        }

        try {
            log.debug("creating a new consumer");
            // The new consumer has no message listener, so any listener set earlier must be set
            // again.
            consumer = session.createConsumer(destination);
        }
        catch (JMSException ex)
        {
            String message = "Error creating new consumer";
            log.error(message, ex);
            throw JMSRuntimeException.convert(message, ex);
        }
    }

    public void setListener(MessageListener listener)
    {
        try {
            consumer.setMessageListener(listener);
        }
        catch (JMSException e) {
            String message = "Error setting message listener";
            log.error(message, e);
            throw JMSRuntimeException.convert(message, e);
        }
    }

    /**
     * Returns the current consumer; after a rollback, a reference returned earlier points to a
     * closed consumer.
     */
    public MessageConsumer getConsumer() {
        return consumer;
    }
}
