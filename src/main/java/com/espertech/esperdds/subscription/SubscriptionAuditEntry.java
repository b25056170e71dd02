package com.espertech.esperdds.subscription;

/**
 * Holds an audit entry.
 */
public class SubscriptionAuditEntry extends AuditEntryBase {

    private SubscriptionAuditAction action;
    private String subscriptionId;

    /**
     * Ctor.
     *
     * @param time           timestamp
     * @param action         activity
     * @param subscriptionId subscription id
     */
    public SubscriptionAuditEntry(long time, SubscriptionAuditAction action, String subscriptionId) {
        // The timestamp is held by the base class; this entry adds only the action and
        // subscription id.
        super(time);
        this.action = action;
        this.subscriptionId = subscriptionId;
    }

    /**
     * Return activity.
     *
     * @return activity
     */
    public SubscriptionAuditAction getAction() {
        return action;
    }

    /**
     * Return subscription id.
     *
     * @return subscription id
     */
    public String getSubscriptionId() {
        return subscriptionId;
    }
}
