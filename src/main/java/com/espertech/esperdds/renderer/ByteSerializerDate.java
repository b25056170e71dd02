/*
 * Encodes a Date, or null, as a null flag plus its epoch milliseconds, and rebuilds a Date from
 * those milliseconds.
 */
package com.espertech.esperdds.renderer;

import com.espertech.esperdds.io.FastByteArrayStoreInputStream;
import com.espertech.esperdds.io.FastByteArrayStoreOutputStream;

import java.util.Date;

public class ByteSerializerDate implements ByteSerializer {
    public void serialize(Object object, FastByteArrayStoreOutputStream buf) {
        // True means null, which is the reverse of the flag the boxed serializers write.
        buf.writeBoolean(object == null);
        if (object != null) {
            Date date = (Date) object;
            buf.writeLong(date.getTime());
        }
    }

    public Object deserialize(FastByteArrayStoreInputStream buf) {
        boolean isNull = buf.readBoolean();
        if (isNull) {
            return null;
        }
        long time = buf.readLong();
        // This always yields a plain java.util.Date, and only the millisecond value is carried
        // over.
        return new Date(time);
    }

    public Class getDeserializedClass() {
        return Date.class;
    }
}
