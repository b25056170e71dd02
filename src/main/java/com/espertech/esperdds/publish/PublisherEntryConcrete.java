/*
 * Tracks a physical publisher object, its entry type and the resource ids that share it, held as a
 * copy-on-write int array. Adding and removing an id build a new array and then assign it to the
 * volatile field, so a reader of getResourceIds gets either the previous array or the finished new
 * one.
 */
package com.espertech.esperdds.publish;

public class PublisherEntryConcrete {
    private volatile int[] resourceIds;
    private final PublisherEntryType type;
    private final Object physicalPublisher;

    public PublisherEntryConcrete(int resourceId, PublisherEntryType type, Object physicalPublisher) {
        resourceIds = new int[] {resourceId};
        this.type = type;
        this.physicalPublisher = physicalPublisher;
    }

    public int[] getResourceIds() {
        return resourceIds;
    }

    public PublisherEntryType getType() {
        return type;
    }

    public Object getPhysicalPublisher() {
        return physicalPublisher;
    }

    public void addResourceId(int resourceId) {
        // Duplicate ids are ignored, so the array behaves as a set: adding 7 to {3,7} leaves it
        // unchanged.
        for (int i = 0; i < resourceIds.length; i++) {
            if (resourceIds[i] == resourceId) {
                return;
            }
        }

        int[] newResourceIds = new int[resourceIds.length + 1];
        System.arraycopy(resourceIds, 0, newResourceIds, 0, resourceIds.length);
        newResourceIds[resourceIds.length] = resourceId;
        resourceIds = newResourceIds;
    }

    public void removeResourceId(int resourceId) {
        // The first pass counts the surviving ids so the new array can be sized exactly. Removing
        // 3 from {3,7,3} gives count 1 and the result {7}; removing an absent id yields a
        // same-sized copy.
        int count = 0;

        for (int i = 0; i < resourceIds.length; i++) {
            if (resourceIds[i] != resourceId) {
                count++;
            }
        }
        // When every entry matched, the field becomes an empty array rather than null, so length
        // zero marks that no resource id remains.
        if (count == 0) {
            resourceIds = new int[0];
            return;
        }

        int[] newResourceIds = new int[count];
        int rowCount = 0;

        for (int i = 0; i < resourceIds.length; i++) {
            if (resourceIds[i] != resourceId) {
                newResourceIds[rowCount] = resourceIds[i];
                rowCount++;
            }
        }

        resourceIds = newResourceIds;
    }
}
