/*
 * Encodes a nullable Integer as a presence flag, followed by the int only when one is present, and
 * reads it back in that order.
 */
package com.espertech.esperdds.renderer;

import com.espertech.esperdds.io.FastByteArrayStoreInputStream;
import com.espertech.esperdds.io.FastByteArrayStoreOutputStream;

public class ByteSerializerIntBoxed implements ByteSerializer {

    public void serialize(Object object, FastByteArrayStoreOutputStream buf) {
        // True means an int follows; null is written as this single false flag.
        buf.writeBoolean(object != null);
        if (object != null) {
            buf.writeInt((Integer) object);
        }
    }

    public Object deserialize(FastByteArrayStoreInputStream buf) {
        boolean hasValue = buf.readBoolean();
        if (!hasValue) {
            return null;
        }
        return buf.readInt();
    }

    public Class getDeserializedClass() {
        return Integer.class;
    }
}
