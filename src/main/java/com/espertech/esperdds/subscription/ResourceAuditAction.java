package com.espertech.esperdds.subscription;

/**
 * Marks a resource id as reserved or released, both in audit entries and in LogicalResourceEntry
 * state.
 */
public enum ResourceAuditAction {
    ASSIGNED,
    UNASSIGNED
}
