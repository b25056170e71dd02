/*
 * Holds the JMS topic name for a channel; the no-argument constructor leaves the name null until
 * setTopicName is called.
 */
package com.espertech.esperdds.client.config;

public class ChannelJMSConfig {

    private String topicName;

    public ChannelJMSConfig(String topicName) {
        this.topicName = topicName;
    }

    public ChannelJMSConfig() {
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }
}
