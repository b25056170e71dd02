/*
 * Configuration for one channel: a name, a subject space name, a JMS topic setting and a quality
 * of service, each preset to a default value.
 */
package com.espertech.esperdds.client.config;

import com.espertech.esperdds.endpoint.EsperDDSEndpointConstants;

public class Channel {

    private String name = "defaultChannel";
    private String subjectSpace = "defaultSpace";
    /**
     * Starts with the default data topic constant as its topic name; setJms replaces the whole
     * object.
     */
    private ChannelJMSConfig jms = new ChannelJMSConfig(EsperDDSEndpointConstants.DEFAULT_DATA_TOPIC.getValue());
    /**
     * Defaults to batched service, so a new channel has an interval of 1000 ms and no count.
     */
    private QualityOfService service = new BatchedService();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSubjectSpace() {
        return subjectSpace;
    }

    public void setSubjectSpace(String subjectSpace) {
        this.subjectSpace = subjectSpace;
    }

    public QualityOfService getService() {
        return service;
    }

    public void setService(QualityOfService service) {
        this.service = service;
    }

    public ChannelJMSConfig getJms() {
        return jms;
    }

    public void setJms(ChannelJMSConfig jms) {
        this.jms = jms;
    }
}
