package com.espertech.esperdds.subscription;

/**
 * Common base of audit entries. The time is whatever the caller passes, so far the system clock in
 * milliseconds.
 */
public abstract class AuditEntryBase {
    private long time;

    protected AuditEntryBase(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }
}
