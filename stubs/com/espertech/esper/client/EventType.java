/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.client;

/**
 * Name, properties and underlying class of events.
 */
public interface EventType {
    String getName();

    /**
     * @return property names in declaration order
     */
    String[] getPropertyNames();

    /**
     * @param propertyName name
     * @return the (boxed) property class, null when no such property
     */
    Class getPropertyType(String propertyName);

    /**
     * @return one descriptor per property, in declaration order
     */
    EventPropertyDescriptor[] getPropertyDescriptors();

    /**
     * @param propertyName name
     * @return the event type of a property holding events, null otherwise
     */
    FragmentEventType getFragmentType(String propertyName);

    Class getUnderlyingType();
}
