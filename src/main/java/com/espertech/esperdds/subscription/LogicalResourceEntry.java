/*
 * Records one active logical resource: its id, its publisher descriptor, the set of session ids
 * attached to it, and an assigned or unassigned state shown in history. Each entry starts with its
 * first session and state ASSIGNED. DirectoryServiceImpl changes the returned session set directly
 * and marks the entry UNASSIGNED when it moves to the past list.
 */
package com.espertech.esperdds.subscription;

import com.espertech.esperdds.publish.PublisherResourceDescriptor;
import com.espertech.esperdds.spi.resource.LogicalResource;

import java.util.HashSet;
import java.util.Set;

public class LogicalResourceEntry {
    private int resourceId;
    private LogicalResource logicalResource;
    private PublisherResourceDescriptor publisherResourceDesc;
    /**
     * A set, so adding a session that is already present has no effect; an empty set is what
     * triggers release of the resource.
     */
    private Set<String> sessions;
    private ResourceAuditAction state;

    public LogicalResourceEntry(int resourceId, LogicalResource logicalResource, PublisherResourceDescriptor publisherResourceDesc, String firstSessionId) {
        this.resourceId = resourceId;
        this.logicalResource = logicalResource;
        this.publisherResourceDesc = publisherResourceDesc;
        this.sessions = new HashSet<String>();
        sessions.add(firstSessionId);
        state = ResourceAuditAction.ASSIGNED;
    }

    public int getResourceId() {
        return resourceId;
    }

    public PublisherResourceDescriptor getPublisherResourceDesc() {
        return publisherResourceDesc;
    }

    /**
     * Returns the live set, which callers mutate directly.
     */
    public Set<String> getSessions() {
        return sessions;
    }

    public LogicalResource getLogicalResource() {
        return logicalResource;
    }

    public ResourceAuditAction getState() {
        return state;
    }

    public void setState(ResourceAuditAction state) {
        this.state = state;
    }
}
