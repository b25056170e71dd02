/*
 * Keeps sessions, logical resources and subscriptions in in-memory maps and echoes every change to
 * the AuditService. getLogicalResourceId only reserves an id; the resource becomes active once
 * addSessionAndPublisher stores its entry. Further sessions join through addSession, and
 * addSubscription indexes a subscription both by its id and by its (session, resource) key.
 * removeSubscription and removeSession undo these links, moving ended entries into the audit
 * service's past lists and reporting publisher descriptors of resources whose session set became
 * empty.
 */
package com.espertech.esperdds.subscription;

import com.espertech.esper.collection.Pair;
import com.espertech.esperdds.publish.PublisherResourceDescriptor;
import com.espertech.esperdds.schedule.TimeSource;
import com.espertech.esperdds.spi.resource.LogicalResource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DirectoryServiceImpl implements DirectoryService {
    private static Log log = LogFactory.getLog(DirectoryServiceImpl.class);

    private final TimeSource timeSource;
    private final AuditService auditService;

    /**
     * Feeds session ids "session_1", "session_2" and so on; initialize does not reset it, so ids
     * are not reused after a reset.
     */
    private int sessionCount;
    /**
     * Last resource id handed out, so the first id is 1; it is also not reset by initialize.
     */
    private int resourceIdCount;
    private final Map<String, SessionEntry> sessions;
    /**
     * Active resources only; presence here is what isActive and isKnownLogicalResource check.
     */
    private final Map<Integer, LogicalResourceEntry> resources;
    /**
     * Reserved ids, which may exist without a matching entry in resources until a publisher is
     * attached.
     */
    private final Map<LogicalResource, Integer> resourceIds;
    private final Map<String, SubscriptionEntry> subscriptionsIndex;
    /**
     * Reverse index keyed by (session, resource id), kept in step with subscriptionsIndex by every
     * add and remove.
     */
    private final Map<SubscriptionKey, String> subscriptionsReverse;

    public DirectoryServiceImpl(TimeSource timeSource, AuditService auditService) {
        // Audit timestamps come from the system clock throughout, while session creation and
        // renewal times come from timeSource.
        auditService.addMessage(new MessageEntry(System.currentTimeMillis(), MessageEntryLevel.INFO, "Starting audit log"));
        this.timeSource = timeSource;
        this.auditService = auditService;
        sessions = new HashMap<String, SessionEntry>();
        resources = new HashMap<Integer, LogicalResourceEntry>();
        resourceIds = new HashMap<LogicalResource, Integer>();
        subscriptionsIndex = new HashMap<String, SubscriptionEntry>();
        subscriptionsReverse = new HashMap<SubscriptionKey, String>();
    }

    /**
     * Clears the five maps but neither counter and not the audit service, so the past lists
     * survive a reset.
     */
    public void initialize() {
        sessions.clear();
        resources.clear();
        resourceIds.clear();
        subscriptionsIndex.clear();
        subscriptionsReverse.clear();
    }

    /**
     * Lists live subscriptions first, then up to 101 ended ones from the audit service, which
     * carry state REMOVED.
     */
    public List<SubscriptionEntry> getSubscriptionsAll() {
        List<SubscriptionEntry> result = new ArrayList<SubscriptionEntry>(subscriptionsIndex.values());
        result.addAll(auditService.getPastSubscriptions());
        return result;
    }

    public List<LogicalResourceEntry> getLogicalResourcesAll() {
        List<LogicalResourceEntry> result = new ArrayList<LogicalResourceEntry>(resources.values());
        result.addAll(auditService.getPastLogicalResources());
        return result;
    }

    public List<SessionEntry> getSessionsCurrent() {
        return new ArrayList<SessionEntry>(sessions.values());
    }

    public List<SessionEntry> getSessionsAll() {
        List<SessionEntry> result = new ArrayList<SessionEntry>(sessions.values());
        result.addAll(auditService.getPastSessions());
        return result;
    }

    public String getSubscription(String sessionId, int resourceId) {
        return subscriptionsReverse.get(new SubscriptionKey(sessionId, resourceId));
    }

    public String addSubscription(String sessionId, int resourceId) {
        // The id joins session id and resource id, e.g. "session_3" and 7 give "session_3_7".
        // Existence of the session or resource is not checked, and a repeated pair replaces both
        // map entries and writes another ADDED audit entry.
        String subscriptionId = sessionId + "_" + resourceId;
        SubscriptionKey key = new SubscriptionKey(sessionId, resourceId);
        SubscriptionEntry entry = new SubscriptionEntry(subscriptionId, sessionId, resourceId);
        subscriptionsReverse.put(key, subscriptionId);
        subscriptionsIndex.put(subscriptionId, entry);

        auditService.addSubscription(new SubscriptionAuditEntry(System.currentTimeMillis(), SubscriptionAuditAction.ADDED, subscriptionId));
        return subscriptionId;
    }

    public SubscriptionEntry getSubscriptionEntry(String subscriptionId) {
        return subscriptionsIndex.get(subscriptionId);
    }

    /**
     * A reserved id without a published entry counts as inactive.
     */
    public boolean isActive(int resourceId) {
        return resources.containsKey(resourceId);
    }

    /**
     * The same resource keeps its id across calls: the first resource gets 1 and a second distinct
     * one gets 2. An ASSIGNED audit entry is written only when an id is allocated.
     */
    public int getLogicalResourceId(LogicalResource physicalResource) {
        Integer existingResourceId = resourceIds.get(physicalResource);
        if (existingResourceId == null) {
            resourceIdCount++;
            existingResourceId = resourceIdCount;
            resourceIds.put(physicalResource, existingResourceId);
            log.debug("Allocated new resource id for '" + physicalResource + "' as resource id " + existingResourceId);
            auditService.addResource(new ResourceAuditEntry(System.currentTimeMillis(), ResourceAuditAction.ASSIGNED, existingResourceId));
        }
        return existingResourceId;
    }

    public boolean isKnownLogicalResource(LogicalResource physicalResource) {
        Integer resourceId = resourceIds.get(physicalResource);
        if (resourceId == null) {
            return false;
        }
        // Known means both reserved and active.
        return resources.containsKey(resourceId);
    }

    /**
     * Attaches a session to an already active resource; the id must be reserved and the entry must
     * exist. Both link collections are sets, so repeating the call changes nothing. No
     * subscription entry is created here.
     */
    public Pair<PublisherResourceDescriptor, Integer> addSession(LogicalResource physicalResource, String sessionId) throws SessionNotFoundException, ResourceNotFoundException {
        SessionEntry sessionEntry = sessions.get(sessionId);
        if (sessionEntry == null) {
            String message = "No such session found by session id '" + sessionId + "'";
            throw new SessionNotFoundException(message);
        }
        Integer resourceId = resourceIds.get(physicalResource);
        if (resourceId == null) {
            String message = "No resource id found for physical resource '" + physicalResource + "'";
            throw new ResourceNotFoundException(message);
        }
        LogicalResourceEntry physicalEntry = resources.get(resourceId);
        if (physicalEntry == null) {
            String message = "No such resource found by resource id '" + resourceId + "'";
            throw new ResourceNotFoundException(message);
        }
        sessionEntry.getResourcesSubscribed().add(physicalEntry.getLogicalResource());
        physicalEntry.getSessions().add(sessionId);

        return new Pair<PublisherResourceDescriptor, Integer>(physicalEntry.getPublisherResourceDesc(), resourceId);
    }

    /**
     * Activates a reserved resource with the given publisher descriptor and the session as its
     * first member. Without a reserved id it only logs and returns; an already active id throws
     * DuplicateResourceException.
     */
    public void addSessionAndPublisher(String sessionId, LogicalResource physicalResource, PublisherResourceDescriptor handle) throws SessionNotFoundException, DuplicateResourceException {
        SessionEntry sessionEntry = sessions.get(sessionId);
        if (sessionEntry == null) {
            String message = "No such session found by session id '" + sessionId + "'";
            throw new SessionNotFoundException(message);
        }
        Integer resourceId = resourceIds.get(physicalResource);
        if (resourceId == null) {
            log.warn("No resource id found for physical resource '" + physicalResource + "'");
            return;
        }
        if (resources.containsKey(resourceId)) {
            String message = "Resource '" + physicalResource + "' already found in collection";
            throw new DuplicateResourceException(message);
        }

        sessionEntry.getResourcesSubscribed().add(physicalResource);
        Integer existingResourceId = resourceIds.get(physicalResource);
        if (existingResourceId == null) {
            String message = "No resource id found for physical resource '" + physicalResource + "'";
            throw new ResourceNotFoundException(message);
        }
        resources.put(existingResourceId, new LogicalResourceEntry(existingResourceId, physicalResource, handle, sessionId));
    }

    /**
     * Writes the RENEWED audit entry, then updates the session's renewed calendar in place from
     * timeSource.
     */
    public void renewSession(String sessionId) throws SessionNotFoundException {
        SessionEntry sessionEntry = sessions.get(sessionId);
        if (sessionEntry == null) {
            String message = "No such session found by session id '" + sessionId + "'";
            throw new SessionNotFoundException(message);
        }
        auditService.addSession(new SessionAuditEntry(System.currentTimeMillis(), SessionAuditAction.RENEWED, sessionId));
        sessionEntry.getRenewedDate().setTimeInMillis(timeSource.getTimeInMillis());
    }

    /**
     * An unknown or inactive id does nothing. Removing the last subscription also deactivates the
     * resource through removeSubscription.
     */
    public void removeSubscriptionsByResource(int resourceId) {
        LogicalResourceEntry logicalEntry = resources.get(resourceId);
        if (logicalEntry == null) {
            return;
        }
        // iterate a copy, removing a subscription also removes the session from the resource entry
        for (String session : new ArrayList<String>(logicalEntry.getSessions())) {
            // Sessions that joined without a subscription entry are skipped and stay in the
            // resource's session set.
            String subscriptionId = subscriptionsReverse.get(new SubscriptionKey(session, resourceId));
            if (subscriptionId != null) {
                removeSubscription(subscriptionId);
            }
        }
    }

    public LogicalResourceEntry getLogicalResource(int resourceId) {
        return resources.get(resourceId);
    }

    /**
     * An unknown subscription id raises a plain RuntimeException, whereas a missing session or
     * resource raises the declared checked exceptions.
     */
    public PublisherResourceDescriptor removeSubscription(String subscriptionId) throws SessionNotFoundException, ResourceNotFoundException {
        SubscriptionEntry subscriptionEntry = subscriptionsIndex.get(subscriptionId);
        if (subscriptionEntry == null) {
            throw new RuntimeException("No such subscription by subscription id '" + subscriptionId + "'");
        }
        String sessionId = subscriptionEntry.getSessionId();
        SessionEntry sessionEntry = sessions.get(sessionId);
        if (sessionEntry == null) {
            String message = "No such session found by session id '" + sessionId + "'";
            throw new SessionNotFoundException(message);
        }
        int resourceId = subscriptionEntry.getResourceId();
        LogicalResourceEntry logicalEntry = resources.get(resourceId);
        if (logicalEntry == null) {
            String message = "No such resource found by resource id '" + resourceId + "'";
            throw new ResourceNotFoundException(message);
        }

        sessionEntry.getResourcesSubscribed().remove(logicalEntry.getLogicalResource());
        logicalEntry.getSessions().remove(sessionId);
        subscriptionsIndex.remove(subscriptionId);
        // The same object is added to the past list and then marked REMOVED, so the history shows
        // it as removed.
        auditService.addPastSubscription(subscriptionEntry);
        subscriptionEntry.setState(SubscriptionAuditAction.REMOVED);
        subscriptionsReverse.remove(new SubscriptionKey(subscriptionEntry.getSessionId(), subscriptionEntry.getResourceId()));
        auditService.addSubscription(new SubscriptionAuditEntry(System.currentTimeMillis(), SubscriptionAuditAction.REMOVED, subscriptionId));

        // Other sessions still attached keep the resource active, and null tells the caller
        // nothing needs releasing.
        if (!logicalEntry.getSessions().isEmpty()) {
            return null;
        }

        // no more subscribers to this resource
        resources.remove(resourceId);
        auditService.addPastResource(logicalEntry);
        logicalEntry.setState(ResourceAuditAction.UNASSIGNED);
        // Dropping the id mapping means the same resource gets a fresh, larger id on its next
        // getLogicalResourceId call; e.g. with the counter at 5, releasing id 2 leads to id 6.
        resourceIds.remove(logicalEntry.getLogicalResource());
        auditService.addResource(new ResourceAuditEntry(System.currentTimeMillis(), ResourceAuditAction.UNASSIGNED, resourceId));
        return logicalEntry.getPublisherResourceDesc();
    }

    /**
     * Unknown sessions yield null. Every resource the session had joined loses it, along with the
     * matching subscription.
     */
    public Pair<SessionEntry, List<Pair<PublisherResourceDescriptor, Integer>>> removeSession(String sessionId) {
        SessionEntry entry = sessions.remove(sessionId);
        if (entry == null) {
            return null;
        }
        auditService.addPastSession(entry);
        entry.setState(SessionAuditAction.REMOVED);
        List<Pair<PublisherResourceDescriptor, Integer>> handles = new ArrayList<Pair<PublisherResourceDescriptor, Integer>>();
        for (LogicalResource resource : entry.getResourcesSubscribed()) {
            Integer resourceId = resourceIds.get(resource);
            if (resourceId == null) {
                log.warn("No resource id found for physical resource '" + resource + "'");
                continue;
            }
            // The session's subscription to the resource ends with it.
            SubscriptionEntry subscriptionEntry = subscriptionsIndex.remove(subscriptionsReverse.remove(new SubscriptionKey(sessionId, resourceId)));
            if (subscriptionEntry != null) {
                auditService.addPastSubscription(subscriptionEntry);
                subscriptionEntry.setState(SubscriptionAuditAction.REMOVED);
            }
            LogicalResourceEntry resourceEntry = resources.get(resourceId);
            resourceEntry.getSessions().remove(sessionId);
            // The emptied resource is reported and deactivated, but its id stays in resourceIds
            // and it is not added to past resources, so a later getLogicalResourceId returns the
            // same id.
            if (resourceEntry.getSessions().isEmpty()) {
                Pair<PublisherResourceDescriptor, Integer> pair = new Pair<PublisherResourceDescriptor, Integer>(resourceEntry.getPublisherResourceDesc(), resourceId);
                handles.add(pair);
                resources.remove(resourceId);
            }
        }
        // The REMOVED session audit entry is written only after all resource cleanup.
        auditService.addSession(new SessionAuditEntry(System.currentTimeMillis(), SessionAuditAction.REMOVED, sessionId));
        return new Pair<SessionEntry, List<Pair<PublisherResourceDescriptor, Integer>>>(entry, handles);
    }

    public boolean isSession(String sessionId) {
        return sessions.containsKey(sessionId);
    }

    /**
     * The third call, for example, returns "session_3"; the start time comes from timeSource.
     */
    public String createSession(String clientInformation) {
        sessionCount++;
        String sessionId = "session_" + sessionCount;
        SessionEntry session = new SessionEntry(sessionId, clientInformation, timeSource.getTimeInMillis());
        sessions.put(sessionId, session);

        auditService.addSession(new SessionAuditEntry(System.currentTimeMillis(), SessionAuditAction.CREATED, sessionId));
        return sessionId;
    }
}
