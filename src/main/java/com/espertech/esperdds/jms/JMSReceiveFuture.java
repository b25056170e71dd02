package com.espertech.esperdds.jms;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;

/**
 * The receive happens inside get, so waiting starts when get is called, not at construction.
 * isDone turns true only once a message has been received.
 */
public class JMSReceiveFuture implements Future<Message> {
    private volatile Session session;
    private MessageConsumer consumer;
    private Message receivedMessage;

    public JMSReceiveFuture(JMSConnectionContext context, String destinationName, boolean isTopic) {
        try {
            // This constructor creates and owns its session with client acknowledgement, and
            // cancel closes it.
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
            consumer = session.createConsumer(destination);
        }
        catch (JMSException ex)
        {
            String message = "Error obtaining session, destination or consumer";
            if (session != null) {
                try {
                    session.close();
                } catch (JMSException e) {
                    e.printStackTrace();
                }
            }
            throw JMSRuntimeException.convert(message, ex);
        }
    }

    /**
     * The caller's session is not stored, so the session field stays null: cancel closes only the
     * consumer, and leaves the caller's session open.
     */
    public JMSReceiveFuture(Session session, Destination replyToQueue) {
        try {
            this.consumer = session.createConsumer(replyToQueue);
        }
        catch (JMSException ex)
        {
            String message = "Error obtaining session, destination or consumer";
            throw JMSRuntimeException.convert(message, ex);
        }
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        if (consumer == null) {
            return false;
        }
        try {
            consumer.close();
            if (session != null) {
                session.close();
            }
        } catch (JMSException e) {
            e.printStackTrace();
        }
        session = null;
        consumer = null;
        return true;
    }

    public boolean isCancelled() {
        return consumer == null;
    }

    public boolean isDone() {
        return receivedMessage != null;
    }

    public Message get() throws InterruptedException, ExecutionException {
        try {
            // Blocks until a message arrives. A JMS error is thrown as the cause of an ExecutionException.
            receivedMessage = consumer.receive();
            return receivedMessage;
        } catch (JMSException e) {
            throw new ExecutionException(e);
        }
    }

    public Message get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        try {
            // The timeout is converted to milliseconds, so 2 SECONDS becomes 2000. 500
            // MICROSECONDS becomes 1, since 0 means no limit to JMS. Running out of time returns
            // null; only a JMS failure throws TimeoutException.
            long timeoutMSec = TimeUnit.MILLISECONDS.convert(timeout, unit);
            if (timeoutMSec == 0 && timeout > 0) {
                timeoutMSec = 1;
            }
            receivedMessage = consumer.receive(timeoutMSec);
            return receivedMessage;
        } catch (JMSException e) {
            e.printStackTrace();
            throw new TimeoutException(e.getMessage());
        }
    }
}
