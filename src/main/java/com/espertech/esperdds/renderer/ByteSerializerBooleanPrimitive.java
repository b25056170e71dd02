/*
 * Encodes a boolean with no presence flag, so it uses one field fewer than the boxed form and
 * cannot represent null.
 */
package com.espertech.esperdds.renderer;

import com.espertech.esperdds.io.FastByteArrayStoreInputStream;
import com.espertech.esperdds.io.FastByteArrayStoreOutputStream;

public class ByteSerializerBooleanPrimitive implements ByteSerializer {

    public void serialize(Object object, FastByteArrayStoreOutputStream buf) {
        // An argument that is not a Boolean fails the cast with ClassCastException.
        buf.writeBoolean((Boolean) object);
    }

    public Object deserialize(FastByteArrayStoreInputStream buf) {
        return buf.readBoolean();
    }

    public Class getDeserializedClass() {
        return boolean.class;
    }
}
