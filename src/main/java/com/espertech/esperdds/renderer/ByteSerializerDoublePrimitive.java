/*
 * Encodes a double with no presence flag, so the value must be a non-null Double and always takes
 * one double field.
 */
package com.espertech.esperdds.renderer;

import com.espertech.esperdds.io.FastByteArrayStoreInputStream;
import com.espertech.esperdds.io.FastByteArrayStoreOutputStream;

public class ByteSerializerDoublePrimitive implements ByteSerializer {

    public void serialize(Object object, FastByteArrayStoreOutputStream buf) {
        // An argument that is not a Double fails the cast with ClassCastException.
        buf.writeDouble((Double) object);
    }

    public Object deserialize(FastByteArrayStoreInputStream buf) {
        return buf.readDouble();
    }

    public Class getDeserializedClass() {
        return double.class;
    }
}
