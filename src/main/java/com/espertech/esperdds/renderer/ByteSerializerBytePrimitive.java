/*
 * Encodes a byte with no presence flag, so the value must be a non-null Byte and always takes
 * exactly one byte field.
 */
package com.espertech.esperdds.renderer;

import com.espertech.esperdds.io.FastByteArrayStoreInputStream;
import com.espertech.esperdds.io.FastByteArrayStoreOutputStream;

public class ByteSerializerBytePrimitive implements ByteSerializer {

    public void serialize(Object object, FastByteArrayStoreOutputStream buf) {
        // An argument that is not a Byte fails the cast with ClassCastException.
        buf.writeByte((Byte) object);
    }

    public Object deserialize(FastByteArrayStoreInputStream buf) {
        return buf.readByte();
    }

    public Class getDeserializedClass() {
        return byte.class;
    }
}
