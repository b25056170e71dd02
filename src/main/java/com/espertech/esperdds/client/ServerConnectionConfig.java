/*
 * Holds a timeout in milliseconds and a ControlBus request/response style, which starts as
 * CORRELID and can also be set from text.
 */
package com.espertech.esperdds.client;

import com.espertech.esperdds.client.config.ControlBus;

public class ServerConnectionConfig {
    /**
     * This stays 0 until it is set.
     */
    private long timeoutMilliseconds;
    private ControlBus.RequestResponseStyle requestResponseStyle = ControlBus.RequestResponseStyle.CORRELID;

    public long getTimeoutMilliseconds() {
        return timeoutMilliseconds;
    }

    public void setTimeoutMilliseconds(long timeoutMilliseconds) {
        this.timeoutMilliseconds = timeoutMilliseconds;
    }

    public ControlBus.RequestResponseStyle getRequestResponseStyle() {
        return requestResponseStyle;
    }

    public void setRequestResponseStyle(ControlBus.RequestResponseStyle requestResponseStyle) {
        this.requestResponseStyle = requestResponseStyle;
    }

    /**
     * The text is upper-cased before lookup, so "correlid" selects CORRELID. An unknown name
     * throws IllegalArgumentException, and null throws NullPointerException.
     */
    public void setRequestResponseStyle(String requestResponseStyle) {
        this.requestResponseStyle = ControlBus.RequestResponseStyle.valueOf(requestResponseStyle.toUpperCase());
    }
}
