/*
 * Contract for a registry mapping integer type ids to deserializer and target XML entries.
 */
package com.espertech.esperdds.spi.io;

import java.util.Map;

public interface TypeMapping {
    public Map<Integer, TypeMapEntry> getTypes();

    public void addType(int id, EventByteDeserializer deser, String targetXML);
}
