/*
 * Encodes a float with no presence flag, so the value must be a non-null Float and always takes
 * one float field.
 */
package com.espertech.esperdds.renderer;

import com.espertech.esperdds.io.FastByteArrayStoreInputStream;
import com.espertech.esperdds.io.FastByteArrayStoreOutputStream;

public class ByteSerializerFloatPrimitive implements ByteSerializer {

    public void serialize(Object object, FastByteArrayStoreOutputStream buf) {
        // An argument that is not a Float fails the cast with ClassCastException.
        buf.writeFloat((Float) object);
    }

    public Object deserialize(FastByteArrayStoreInputStream buf) {
        return buf.readFloat();
    }

    public Class getDeserializedClass() {
        return float.class;
    }
}
