/*
 * Message carrying the new and old event arrays of one update plus an optional activation id, on
 * top of the shared header. The arrays are stored and returned as passed, and nothing here rejects
 * null.
 */
package com.espertech.esperdds.publish;

public class EventMessageUpdate extends EventMessageBase {
    private Object[] newEvents;
    private Object[] oldEvents;
    private String optionalActivationId;

    public EventMessageUpdate(int typeId, PublisherFormatEnum format, int[] resourceIds, long time, Object[] newEvents, Object[] oldEvents, String optionalActivationId) {
        super(typeId, format, resourceIds, time);
        this.newEvents = newEvents;
        this.oldEvents = oldEvents;
        this.optionalActivationId = optionalActivationId;
    }

    public Object[] getNewEvents() {
        return newEvents;
    }

    public Object[] getOldEvents() {
        return oldEvents;
    }

    public String getOptionalActivationId() {
        return optionalActivationId;
    }
}
