/*
 * Pairs the deserializer with the target XML string that TypeMapping registers for one type id.
 */
package com.espertech.esperdds.spi.io;

public class TypeMapEntry {
    private EventByteDeserializer deser;
    private String targetXML;

    public TypeMapEntry(EventByteDeserializer deser, String targetXML) {
        this.deser = deser;
        this.targetXML = targetXML;
    }

    public EventByteDeserializer getDeser() {
        return deser;
    }

    public String getTargetXML() {
        return targetXML;
    }
}
