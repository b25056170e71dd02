/*
 * Sends byte arrays to one JMS topic through a session and producer created in the constructor.
 * The session is non-transacted with auto-acknowledge, and messages go out non-persistent. A
 * failure while sending is logged and the message is dropped. A failure while connecting closes
 * whatever was already opened and throws a RuntimeException. disconnect closes the producer first
 * and then the session.
 */
package com.espertech.esperdds.publish;

import com.espertech.esperdds.jms.JMSConnectionContext;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sender of data to the data topic.
 */
public class PublisherJMSSender {
    private static Log log = LogFactory.getLog(PublisherService.class);

    /**
     * Set by connect; disconnect clears the producer but not the session.
     */
    private Session session;
    private MessageProducer producer;

    private String topicName;

    /**
     * Ctor.
     *
     * @param jmsContext   JMS connection context
     * @param topicName    name of topic to publish under
     */
    public PublisherJMSSender(JMSConnectionContext jmsContext, String topicName) {
        this.topicName = topicName;
        connect(jmsContext, topicName);
    }

    /**
     * Returns topic name used to publish.
     * @return topic name
     */
    public String getTopicName() {
        return topicName;
    }

    /**
     * Send content.
     * @param bytes to send
     */
    public void send(byte[] bytes) {
        // Each step returns on its own failure, so a message that could not be created or filled
        // is never sent.
        BytesMessage bytesMsg;
        try {
            bytesMsg = session.createBytesMessage();
        } catch (JMSException e) {
            String error = "Error creating bytes message: " + e.getMessage();
            log.error(error, e);
            return;
        }

        try {
            bytesMsg.writeBytes(bytes);
        }
        catch (JMSException e) {
            String error = "Error writing to bytes message: " + e.getMessage();
            log.error(error, e);
            return;
        }

        try {
            producer.send(bytesMsg);
        } catch (JMSException e) {
            String error = "Error sending bytes message: " + e.getMessage();
            log.error(error, e);
        }
    }

    private void connect(JMSConnectionContext jmsContext, String defaultDataTopic) {
        try {
            // false makes the session non-transacted, so each send takes effect without a commit.
            session = jmsContext.getConnection().createSession(false, Session.AUTO_ACKNOWLEDGE);
        } catch (JMSException e) {
            String error = "Error creating session: " + e.getMessage();
            log.error(error, e);
            throw new RuntimeException(error, e);
        }

        Topic topic;
        try {
            topic = session.createTopic(defaultDataTopic);
        } catch (JMSException e) {
            String error = "Error creating destination: " + e.getMessage();
            log.error(error, e);
            // Closes the session opened above before the constructor fails.
            disconnect();
            throw new RuntimeException(error, e);
        }

        try {
            producer = session.createProducer(topic);
            // Non-persistent delivery: the provider does not keep these messages in stable
            // storage.
            producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
        } catch (JMSException e) {
            String error = "Error creating producer: " + e.getMessage();
            log.error(error, e);
            disconnect();
            throw new RuntimeException(error, e);
        }
    }

    public void disconnect() {
        if (producer != null) {
            try {
                producer.close();
            } catch (JMSException e) {
                String error = "Error closing producer: " + e.getMessage();
                log.error(error, e);
                // The session is still closed before the error is thrown.
                producer = null;
                // With the producer already cleared, this recursive call only closes the session.
                disconnect();
                throw new RuntimeException(error, e);
            }
            producer = null;
        }

        if (session != null) {
            try {
                session.close();
            } catch (JMSException e) {
                String error = "Error closing session: " + e.getMessage();
                log.error(error, e);
                throw new RuntimeException(error, e);
            }
        }
    }
}
