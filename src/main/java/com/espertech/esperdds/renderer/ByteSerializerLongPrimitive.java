/*
 * Encodes a long with no presence flag, so the value must be a non-null Long and always takes one
 * long field.
 */
package com.espertech.esperdds.renderer;

import com.espertech.esperdds.io.FastByteArrayStoreInputStream;
import com.espertech.esperdds.io.FastByteArrayStoreOutputStream;

public class ByteSerializerLongPrimitive implements ByteSerializer {

    public void serialize(Object object, FastByteArrayStoreOutputStream buf) {
        // An argument that is not a Long fails the cast with ClassCastException.
        buf.writeLong((Long) object);
    }

    public Object deserialize(FastByteArrayStoreInputStream buf) {
        return buf.readLong();
    }

    public Class getDeserializedClass() {
        return long.class;
    }
}
