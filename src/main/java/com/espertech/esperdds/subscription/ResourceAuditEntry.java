package com.espertech.esperdds.subscription;

/**
 * Audit log entry recording a resource id being assigned or unassigned at a given time, written by
 * DirectoryServiceImpl when an id is allocated or released.
 */
public class ResourceAuditEntry extends AuditEntryBase {
    private ResourceAuditAction action;
    private int resourceId;

    public ResourceAuditEntry(long time, ResourceAuditAction action, int resourceId) {
        super(time);
        this.action = action;
        this.resourceId = resourceId;
    }

    public ResourceAuditAction getAction() {
        return action;
    }

    public int getResourceId() {
        return resourceId;
    }
}
