/*
 * Encodes a char with no presence flag, so the value must be a non-null Character and always takes
 * one char field.
 */
package com.espertech.esperdds.renderer;

import com.espertech.esperdds.io.FastByteArrayStoreInputStream;
import com.espertech.esperdds.io.FastByteArrayStoreOutputStream;

public class ByteSerializerCharPrimitive implements ByteSerializer {
    public void serialize(Object object, FastByteArrayStoreOutputStream buf) {
        // An argument that is not a Character fails the cast with ClassCastException.
        buf.writeChar((Character) object);
    }

    public Object deserialize(FastByteArrayStoreInputStream buf) {
        return buf.readChar();
    }

    public Class getDeserializedClass() {
        return char.class;
    }
}
