/*
 * Holds one subscription: its id, the id of its owning session and an integer resource id, plus a
 * mutable state.
 */
package com.espertech.esperdds.subscription;

public class SubscriptionEntry {
    private final String subscriptionId;
    private final String sessionId;
    private final int resourceId;
    private SubscriptionAuditAction state;

    public SubscriptionEntry(String subscriptionId, String sessionId, int resourceId) {
        this.subscriptionId = subscriptionId;
        this.sessionId = sessionId;
        this.resourceId = resourceId;
        // Each new entry starts as ADDED, and any later state comes only through setState.
        state = SubscriptionAuditAction.ADDED;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getResourceId() {
        return resourceId;
    }

    public SubscriptionAuditAction getState() {
        return state;
    }

    public void setState(SubscriptionAuditAction state) {
        this.state = state;
    }
}
