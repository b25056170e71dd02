/*
 * Three session lifecycle states, also stored as a session entry's state.
 */
package com.espertech.esperdds.subscription;

public enum SessionAuditAction {
    CREATED,
    RENEWED,
    REMOVED
}
