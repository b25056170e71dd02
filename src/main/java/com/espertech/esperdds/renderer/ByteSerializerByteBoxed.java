/*
 * Encodes a nullable Byte as a presence flag, followed by the byte only when one is present, and
 * reads the same two steps back in order.
 */
package com.espertech.esperdds.renderer;

import com.espertech.esperdds.io.FastByteArrayStoreInputStream;
import com.espertech.esperdds.io.FastByteArrayStoreOutputStream;

public class ByteSerializerByteBoxed implements ByteSerializer {

    public void serialize(Object object, FastByteArrayStoreOutputStream buf) {
        // True means a byte follows; null is written as this single false flag.
        buf.writeBoolean(object != null);
        if (object != null) {
            buf.writeByte((Byte) object);
        }
    }

    public Object deserialize(FastByteArrayStoreInputStream buf) {
        boolean hasValue = buf.readBoolean();
        if (!hasValue) {
            return null;
        }
        return buf.readByte();
    }

    public Class getDeserializedClass() {
        return Byte.class;
    }
}
