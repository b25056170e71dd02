/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.client;

/**
 * Rows of a fire-and-forget query and their type.
 */
public class EPOnDemandQueryResult {
    private final EventBean[] array;
    private final EventType eventType;

    public EPOnDemandQueryResult(EventBean[] array, EventType eventType) {
        this.array = array;
        this.eventType = eventType;
    }

    public EventBean[] getArray() {
        return array;
    }

    public EventType getEventType() {
        return eventType;
    }
}
