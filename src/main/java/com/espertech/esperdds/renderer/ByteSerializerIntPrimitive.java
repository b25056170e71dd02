/*
 * Encodes an int with no presence flag, so the value must be a non-null Integer and always takes
 * one int field.
 */
package com.espertech.esperdds.renderer;

import com.espertech.esperdds.io.FastByteArrayStoreInputStream;
import com.espertech.esperdds.io.FastByteArrayStoreOutputStream;

public class ByteSerializerIntPrimitive implements ByteSerializer {

    public void serialize(Object object, FastByteArrayStoreOutputStream buf) {
        // An argument that is not an Integer fails the cast with ClassCastException.
        buf.writeInt((Integer) object);
    }

    public Object deserialize(FastByteArrayStoreInputStream buf) {
        return buf.readInt();
    }

    public Class getDeserializedClass() {
        return int.class;
    }
}
