/*
 * Encodes a short with no presence flag, so the value must be a non-null Short and always takes
 * one short field.
 */
package com.espertech.esperdds.renderer;

import com.espertech.esperdds.io.FastByteArrayStoreInputStream;
import com.espertech.esperdds.io.FastByteArrayStoreOutputStream;

public class ByteSerializerShortPrimitive implements ByteSerializer {
    public void serialize(Object object, FastByteArrayStoreOutputStream buf) {
        // An argument that is not a Short fails the cast with ClassCastException.
        buf.writeShort((Short) object);
    }

    public Object deserialize(FastByteArrayStoreInputStream buf) {
        return buf.readShort();
    }

    public Class getDeserializedClass() {
        return short.class;
    }
}
