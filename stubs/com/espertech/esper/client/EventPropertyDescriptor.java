/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.client;

/**
 * Describes one property: its class, and whether it is an array (indexed), a map (mapped) or holds events
 * of another type (fragment).
 */
public class EventPropertyDescriptor {
    private final String propertyName;
    private final Class propertyType;
    private final boolean indexed;
    private final boolean mapped;
    private final boolean fragment;

    public EventPropertyDescriptor(String propertyName, Class propertyType, boolean indexed, boolean mapped, boolean fragment) {
        this.propertyName = propertyName;
        this.propertyType = propertyType;
        this.indexed = indexed;
        this.mapped = mapped;
        this.fragment = fragment;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public Class getPropertyType() {
        return propertyType;
    }

    public boolean isIndexed() {
        return indexed;
    }

    public boolean isMapped() {
        return mapped;
    }

    public boolean isFragment() {
        return fragment;
    }
}
