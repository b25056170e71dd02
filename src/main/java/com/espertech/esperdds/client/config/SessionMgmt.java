/*
 * Session management settings: on by default, with an interval of 1000 ms and an expiry of 60000
 * ms, which is sixty intervals at the defaults. Values are stored as given, without checks.
 */
package com.espertech.esperdds.client.config;

public class SessionMgmt {
    private boolean enabled = true;
    private long intervalMSec = 1000;
    private long expiryMSec = 60000;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public long getIntervalMSec() {
        return intervalMSec;
    }

    public void setIntervalMSec(long intervalMSec) {
        this.intervalMSec = intervalMSec;
    }

    public long getExpiryMSec() {
        return expiryMSec;
    }

    public void setExpiryMSec(long expiryMSec) {
        this.expiryMSec = expiryMSec;
    }
}
