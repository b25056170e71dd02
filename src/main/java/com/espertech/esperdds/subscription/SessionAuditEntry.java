package com.espertech.esperdds.subscription;

/**
 * Holds an audit entry.
 */
public class SessionAuditEntry extends AuditEntryBase {

    private SessionAuditAction action;
    private String sessionId;

    /**
     * Ctor.
     *
     * @param time      timestamp
     * @param action    activity
     * @param sessionId session id
     */
    public SessionAuditEntry(long time, SessionAuditAction action, String sessionId) {
        // The timestamp is held by the base class; this entry adds only the action and session id.
        super(time);
        this.action = action;
        this.sessionId = sessionId;
    }

    /**
     * Return activity.
     *
     * @return activity
     */
    public SessionAuditAction getAction() {
        return action;
    }

    /**
     * Return session id.
     *
     * @return session id
     */
    public String getSessionId() {
        return sessionId;
    }
}
