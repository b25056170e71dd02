/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.client;

/**
 * An event of a known type.
 */
public interface EventBean {
    EventType getEventType();

    /**
     * @param propertyName name
     * @return the property value, null when unset
     */
    Object get(String propertyName);

    /**
     * @return the underlying object (the map of a map event)
     */
    Object getUnderlying();

    /**
     * @param propertyName name of a property whose type is another event type
     * @return an EventBean, an EventBean[] for an indexed fragment, or null when unset or no fragment
     */
    Object getFragment(String propertyName);
}
