/*
 * Holds a fragment property's name, the deserializer metadata built for the fragment's own
 * properties, and whether the property carries an array of fragments.
 */
package com.espertech.esperdds.renderer;

public class NestedSetterPair {
    private String name;
    private EventByteDeserializerMeta metadata;
    private boolean isArray;

    public NestedSetterPair(String name, EventByteDeserializerMeta metadata, boolean isArray) {
        this.name = name;
        this.isArray = isArray;
        this.metadata = metadata;
    }

    public String getName() {
        return name;
    }

    public EventByteDeserializerMeta getMetadata() {
        return metadata;
    }

    public boolean isArray() {
        return isArray;
    }
}
