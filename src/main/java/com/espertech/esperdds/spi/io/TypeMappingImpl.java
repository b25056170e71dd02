/*
 * Stores entries in a ConcurrentHashMap keyed by type id. Adding an existing id replaces its
 * entry, and getTypes returns the live map itself.
 */
package com.espertech.esperdds.spi.io;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TypeMappingImpl implements TypeMapping {
    private final Map<Integer, TypeMapEntry> deserializers = new ConcurrentHashMap<Integer, TypeMapEntry>();

    public Map<Integer, TypeMapEntry> getTypes() {
        return deserializers;
    }

    public void addType(int id, EventByteDeserializer deser, String targetXML) {
        deserializers.put(id, new TypeMapEntry(deser, targetXML));
    }
}
