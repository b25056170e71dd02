/*
 * Acts as the fallback that writes any value as its toString text, or as a null string, so the
 * reader only ever gets a String back, never the original type.
 */
package com.espertech.esperdds.renderer;

import com.espertech.esperdds.io.FastByteArrayStoreInputStream;
import com.espertech.esperdds.io.FastByteArrayStoreOutputStream;

public class ByteSerializerObjectToString implements ByteSerializer {

    public void serialize(Object object, FastByteArrayStoreOutputStream buf) {
        if (object == null) {
            // Null is passed to writeString as it is, rather than calling toString on it.
            buf.writeString(null);
        } else {
            buf.writeString(object.toString());
        }
    }

    public Object deserialize(FastByteArrayStoreInputStream buf) {
        return buf.readString();
    }

    public Class getDeserializedClass() {
        return String.class;
    }
}
