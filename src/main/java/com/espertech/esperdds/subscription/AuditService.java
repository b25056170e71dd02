/*
 * Keeps a bounded in-memory history: one mixed audit log of session, resource, subscription and
 * message entries, plus separate lists of ended sessions, subscriptions and resources.
 * DirectoryServiceImpl writes all of these and merges the past lists with its live maps when it
 * reports. Each add first drops the oldest element once a list is over its cap, so the lists act
 * as first-in, first-out windows.
 */
package com.espertech.esperdds.subscription;

import java.util.ArrayList;
import java.util.List;

public class AuditService {
    private final List<AuditEntryBase> auditEntries = new ArrayList<AuditEntryBase>();
    private final List<SessionEntry> pastSessions = new ArrayList<SessionEntry>();
    private final List<SubscriptionEntry> pastSubscriptions = new ArrayList<SubscriptionEntry>();
    private final List<LogicalResourceEntry> pastLogicalResources = new ArrayList<LogicalResourceEntry>();

    /**
     * Empties all four lists.
     */
    public void initialize() {
        auditEntries.clear();
        pastSessions.clear();
        pastSubscriptions.clear();
        pastLogicalResources.clear();
    }

    /**
     * These getters return the live lists rather than copies, unlike getAuditLog.
     */
    public List<SessionEntry> getPastSessions() {
        return pastSessions;
    }

    public List<SubscriptionEntry> getPastSubscriptions() {
        return pastSubscriptions;
    }

    public List<LogicalResourceEntry> getPastLogicalResources() {
        return pastLogicalResources;
    }

    public void addPastSession(SessionEntry entry) {
        // Trimming happens before the add and only when size exceeds 10, so the list levels off at
        // 11. At 10 an add gives 11; at 11 one removal and one add keep it at 11.
        if (pastSessions.size() > 10) {
            pastSessions.remove(0);
        }
        pastSessions.add(entry);
    }

    public void addPastResource(LogicalResourceEntry entry) {
        // The same rule caps past resources, and past subscriptions below, at 101 entries.
        if (pastLogicalResources.size() > 100) {
            pastLogicalResources.remove(0);
        }
        pastLogicalResources.add(entry);
    }

    public void addPastSubscription(SubscriptionEntry entry) {
        if (pastSubscriptions.size() > 100) {
            pastSubscriptions.remove(0);
        }
        pastSubscriptions.add(entry);
    }

    public void addSession(SessionAuditEntry entry) {
        // All four audit adders share this one list and its cap, so at most 1001 entries of any
        // mix of kinds are kept.
        if (auditEntries.size() > 1000) {
            auditEntries.remove(0);
        }
        auditEntries.add(entry);
    }

    public void addResource(ResourceAuditEntry entry) {
        if (auditEntries.size() > 1000) {
            auditEntries.remove(0);
        }
        auditEntries.add(entry);
    }

    public void addSubscription(SubscriptionAuditEntry entry) {
        if (auditEntries.size() > 1000) {
            auditEntries.remove(0);
        }
        auditEntries.add(entry);
    }

    public void addMessage(MessageEntry entry) {
        if (auditEntries.size() > 1000) {
            auditEntries.remove(0);
        }
        auditEntries.add(entry);
    }

    /**
     * Returns a snapshot copy, so later adds do not show up in the returned list.
     */
    public List<AuditEntryBase> getAuditLog() {
        return new ArrayList<AuditEntryBase>(auditEntries);
    }
}
