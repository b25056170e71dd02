package com.espertech.esperdds.subscription;

import com.espertech.esperdds.spi.resource.LogicalResource;

import java.util.Calendar;
import java.util.HashSet;

/**
 * Session entry.
 */
public class SessionEntry {
    private final String sessionId;
    private final String clientInfo;
    private final Calendar created;
    /**
     * The getter returns this set itself, so callers that modify it modify this entry.
     */
    private final HashSet<LogicalResource> resourcesSubscribed;
    private Calendar renewedDate;
    private SessionAuditAction state;

    /**
     * Ctor.
     *
     * @param sessionId   session id
     * @param clientInfo  client info
     * @param currentTime the current time in msec
     */
    public SessionEntry(String sessionId, String clientInfo, long currentTime) {
        this.sessionId = sessionId;
        this.clientInfo = clientInfo;
        created = Calendar.getInstance();
        created.setTimeInMillis(currentTime);
        // Renewed date gets its own Calendar, so changing it in place leaves the creation date
        // untouched.
        renewedDate = Calendar.getInstance();
        renewedDate.setTimeInMillis(currentTime);
        resourcesSubscribed = new HashSet<LogicalResource>();
        // A new entry always starts in the CREATED state.
        state = SessionAuditAction.CREATED;
    }

    /**
     * Return session id.
     *
     * @return session id
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Return client info.
     *
     * @return text
     */
    public String getClientInfo() {
        return clientInfo;
    }

    /**
     * Return creation date.
     *
     * @return date
     */
    public Calendar getCreated() {
        return created;
    }

    /**
     * Return resources subscribed.
     *
     * @return resources
     */
    public HashSet<LogicalResource> getResourcesSubscribed() {
        return resourcesSubscribed;
    }

    /**
     * Return renewed date.
     *
     * @return renewed date
     */
    public Calendar getRenewedDate() {
        return renewedDate;
    }

    /**
     * Set renewed date.
     *
     * @param renewedDate date
     */
    public void setRenewedDate(Calendar renewedDate) {
        // Stored as given; the maintenance service reads its millis to decide expiry.
        this.renewedDate = renewedDate;
    }

    public SessionAuditAction getState() {
        return state;
    }

    public void setState(SessionAuditAction state) {
        this.state = state;
    }
}
