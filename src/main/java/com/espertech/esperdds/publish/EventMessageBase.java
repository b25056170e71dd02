/*
 * Holds the header shared by decoded event messages: the type id, format, resource ids and time.
 * The fields are set once in the constructor, and the resource id array is kept and returned
 * exactly as passed.
 */
package com.espertech.esperdds.publish;

public abstract class EventMessageBase {
    private int typeId;
    private PublisherFormatEnum format;
    private int[] resourceIds;
    private long time;

    protected EventMessageBase(int typeId, PublisherFormatEnum format, int[] resourceIds, long time) {
        this.typeId = typeId;
        this.format = format;
        this.resourceIds = resourceIds;
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    public int getTypeId() {
        return typeId;
    }

    public int[] getResourceIds() {
        return resourceIds;
    }

    public PublisherFormatEnum getFormat() {
        return format;
    }
}
