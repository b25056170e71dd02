/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.event;

import com.espertech.esper.client.EventType;

/**
 * Event type with metadata, super types and copying.
 */
public interface EventTypeSPI extends EventType {
    EventTypeMetadata getMetadata();

    /**
     * @return super types, null when none
     */
    EventType[] getSuperTypes();

    /**
     * @param properties properties the copy must cover
     * @return a method making independent copies of events of this type, null when a name is no property
     */
    EventBeanCopyMethod getCopyMethod(String[] properties);
}
