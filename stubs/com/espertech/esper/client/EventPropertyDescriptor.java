/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.client;

/**
 * Describes one property: its class, and whether it is an array (indexed) or a map (mapped).
 */
public class EventPropertyDescriptor {
    private final String propertyName;
    private final Class propertyType;
    private final boolean indexed;
    private final boolean mapped;

    public EventPropertyDescriptor(String propertyName, Class propertyType, boolean indexed, boolean mapped) {
        this.propertyName = propertyName;
        this.propertyType = propertyType;
        this.indexed = indexed;
        this.mapped = mapped;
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
}
