/*
 * Declares the registry that tracks client sessions, logical resources with numeric ids, and
 * subscriptions linking a session to a resource id. A resource id is reserved first and the
 * resource becomes active once a publisher is attached. The removal methods hand back publisher
 * descriptors only for resources left with no sessions.
 */
package com.espertech.esperdds.subscription;

import com.espertech.esper.collection.Pair;
import com.espertech.esperdds.publish.PublisherResourceDescriptor;
import com.espertech.esperdds.spi.resource.LogicalResource;

import java.util.List;

public interface DirectoryService {
    List<SubscriptionEntry> getSubscriptionsAll();

    String createSession(String clientInformation);

    List<SessionEntry> getSessionsCurrent();

    List<SessionEntry> getSessionsAll();

    /**
     * Returns null for an unknown session; otherwise returns the removed entry with (descriptor,
     * resource id) pairs for resources it was the last session of.
     */
    Pair<SessionEntry, List<Pair<PublisherResourceDescriptor, Integer>>> removeSession(String sessionId);

    boolean isSession(String sessionId);

    String getSubscription(String sessionId, int resourceId);

    SubscriptionEntry getSubscriptionEntry(String subscriptionId);

    String addSubscription(String sessionId, int resourceId);

    /**
     * Returns a descriptor only when the last subscriber of the resource goes, otherwise null.
     */
    PublisherResourceDescriptor removeSubscription(String subscriptionId) throws SessionNotFoundException, ResourceNotFoundException;

    List<LogicalResourceEntry> getLogicalResourcesAll();

    /**
     * Returns the existing id for a known resource, or allocates a new one.
     */
    int getLogicalResourceId(LogicalResource physicalResource);

    LogicalResourceEntry getLogicalResource(int resourceId);

    boolean isKnownLogicalResource(LogicalResource physicalResource);

    boolean isActive(int resourceId);

    void addSessionAndPublisher(String sessionId, LogicalResource physicalResource, PublisherResourceDescriptor handle) throws SessionNotFoundException, DuplicateResourceException;

    Pair<PublisherResourceDescriptor, Integer> addSession(LogicalResource physicalResource, String sessionId) throws SessionNotFoundException, ResourceNotFoundException;

    void removeSubscriptionsByResource(int resourceId);

    void renewSession(String sessionId) throws SessionNotFoundException;

    void initialize();
}
