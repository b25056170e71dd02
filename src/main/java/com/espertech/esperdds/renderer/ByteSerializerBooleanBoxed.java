/*
 * Encodes a nullable Boolean as a presence flag followed by the value only when one is present, so
 * null takes one boolean and a value takes two.
 */
package com.espertech.esperdds.renderer;

import com.espertech.esperdds.io.FastByteArrayStoreInputStream;
import com.espertech.esperdds.io.FastByteArrayStoreOutputStream;

public class ByteSerializerBooleanBoxed implements ByteSerializer {

    public void serialize(Object object, FastByteArrayStoreOutputStream buf) {
        // True means a value follows, and deserialize must read this flag first.
        buf.writeBoolean(object != null);
        if (object != null) {
            buf.writeBoolean((Boolean) object);
        }
    }

    public Object deserialize(FastByteArrayStoreInputStream buf) {
        boolean hasValue = buf.readBoolean();
        if (!hasValue) {
            return null;
        }
        return buf.readBoolean();
    }

    public Class getDeserializedClass() {
        return Boolean.class;
    }
}
