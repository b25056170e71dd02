package com.espertech.esperdds.jms;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Simple JMS operations for queue and topic readers and writers.
 */
public class JMSConnectionContext {
    private static final Log log = LogFactory.getLog(JMSConnectionContext.class);

    private Connection connection;

    /**
     * Default construction of a connection context.
     * @param connection is the JMS connection to use
     */
    public JMSConnectionContext(Connection connection) {
        this.connection = connection;
    }

    /**
     * Creates an event writer. The application must destroy the event writer
     * after use by calling destroy on the returned JMSProducer.
     * @param destinationName is the name of the destination to write to
     * @param isTopic is true for a topic, or false for a queue
     * @return a handle to write to the queue or topic to set up
     */
    public JMSProducer getEventWriter(String destinationName, boolean isTopic)
    {
        try {
            // Each reader and writer gets its own non-transacted session with client
            // acknowledgement. A received message counts as consumed only once the receiver calls
            // acknowledge.
            Session session = connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
            Destination destination;
            if (isTopic)
            {
                destination = session.createTopic(destinationName);
            }
            else
            {
                destination = session.createQueue(destinationName);
            }
            MessageProducer producer = session.createProducer(destination);

            // disable persistent delivery
            producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
            // The producer owns this session, so destroying the producer also closes the session.
            return new JMSProducer(session, producer, destinationName, isTopic, true);
        }
        catch (JMSException ex)
        {
            String message = "Error creating writer";
            log.error(message, ex);
            // The unchecked exception's text carries the JMS error code and any linked exception
            // message.
            throw JMSRuntimeException.convert(message, ex);
        }
    }

    /**
     * Opens a consumer on a session of its own. The caller must call destroy on the returned
     * JMSConsumer to close both.
     */
    public JMSConsumer getEventReader(String destinationName, boolean isTopic) throws JMSRuntimeException
    {
        try {
            Session session = connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
            Destination destination;
            if (isTopic)
            {
                destination = session.createTopic(destinationName);
            }
            else
            {
                destination = session.createQueue(destinationName);
            }
            return new JMSConsumer(session, destination);
        }
        catch (JMSException ex)
        {
            String message = "Error creating writer";
            log.error(message, ex);
            throw JMSRuntimeException.convert(message, ex);
        }
    }

    public void start() throws JMSRuntimeException {
        try {
            // A connection that has not been started delivers no messages to the consumers created
            // from it.
            connection.start();
        }
        catch (JMSException ex)
        {
            String message = "Error starting connection";
            log.error(message, ex);
            throw JMSRuntimeException.convert(message, ex);
        }
    }

    public void destroy()
    {
        try {
            // Closing the connection closes every session, producer and consumer made from it. A
            // failure here is only logged, never thrown.
            connection.close();
        }
        catch (JMSException ex)
        {
            String message = "Error starting connection";
            log.error(message, ex);
        }
    }

    public Connection getConnection() {
        return connection;
    }
}
