package com.espertech.esperdds.client.config;

import com.espertech.esperdds.endpoint.EsperDDSEndpointConstants;

/**
 * Control bus settings. The provider name starts null and must name a configured provider; the
 * queue defaults to "esper.controlbus.request", the style to CORRELID, and XML replies longer than
 * 65536 characters are sent compressed as a bytes message.
 */
public class ControlBus {

    private String providerName;
    private String queueName = EsperDDSEndpointConstants.CONTROL_BUS_REQUEST_DESTINATION.getValue();
    private RequestResponseStyle requestResponseStyle = RequestResponseStyle.CORRELID;
    private int maxTextmsgSizeBytes = 64 * 1024;

    public String getProviderName() {
        return providerName;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public String getQueueName() {
        return queueName;
    }

    public RequestResponseStyle getRequestResponseStyle() {
        return requestResponseStyle;
    }

    public void setRequestResponseStyle(RequestResponseStyle requestResponseStyle) {
        this.requestResponseStyle = requestResponseStyle;
    }

    public int getMaxTextmsgSizeBytes() {
        return maxTextmsgSizeBytes;
    }

    public void setMaxTextmsgSizeBytes(int maxTextmsgSizeBytes) {
        this.maxTextmsgSizeBytes = maxTextmsgSizeBytes;
    }

    /**
     * CORRELID: the client sends all requests with one reply-to queue and matches replies by
     * correlation id, and the server replies through one shared producer. TEMPQUEUE: the client
     * creates a temporary reply queue per request, and the server replies through a producer on
     * that queue.
     */
    public static enum RequestResponseStyle {
        CORRELID,
        TEMPQUEUE
    }
}
