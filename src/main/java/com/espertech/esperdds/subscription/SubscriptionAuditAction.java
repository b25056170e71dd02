/*
 * Three subscription lifecycle states, also stored as a subscription entry's state.
 */
package com.espertech.esperdds.subscription;

public enum SubscriptionAuditAction {
    ADDED,
    STARTED,
    REMOVED
}
