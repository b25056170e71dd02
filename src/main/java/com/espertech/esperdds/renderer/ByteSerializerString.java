/*
 * Writes a String through the stream's own string encoding and reads it back as a String, with no
 * flag field of its own.
 */
package com.espertech.esperdds.renderer;

import com.espertech.esperdds.io.FastByteArrayStoreInputStream;
import com.espertech.esperdds.io.FastByteArrayStoreOutputStream;

public class ByteSerializerString implements ByteSerializer {

    public void serialize(Object object, FastByteArrayStoreOutputStream buf) {
        // A value that is not a String fails the cast; the ObjectToString serializer handles other
        // types.
        buf.writeString((String) object);
    }

    public Object deserialize(FastByteArrayStoreInputStream buf) {
        return buf.readString();
    }

    public Class getDeserializedClass() {
        return String.class;
    }
}
