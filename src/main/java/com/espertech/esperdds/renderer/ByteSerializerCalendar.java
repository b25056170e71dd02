/*
 * Encodes a Calendar, or null, as a null flag plus its epoch milliseconds, and rebuilds a default
 * Calendar set to that instant.
 */
package com.espertech.esperdds.renderer;

import com.espertech.esperdds.io.FastByteArrayStoreInputStream;
import com.espertech.esperdds.io.FastByteArrayStoreOutputStream;

import java.util.Calendar;

public class ByteSerializerCalendar implements ByteSerializer {
    public void serialize(Object object, FastByteArrayStoreOutputStream buf) {
        // True means null, which is the reverse of the flag the boxed serializers write.
        buf.writeBoolean(object == null);
        if (object != null) {
            Calendar cal = (Calendar) object;
            buf.writeLong(cal.getTimeInMillis());
        }
    }

    public Object deserialize(FastByteArrayStoreInputStream buf) {
        boolean isNull = buf.readBoolean();
        if (isNull) {
            return null;
        }
        long time = buf.readLong();
        // Only the instant survives, so the rebuilt Calendar uses the reading JVM's default time
        // zone and locale, not the original's.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        return cal;
    }

    public Class getDeserializedClass() {
        return Calendar.class;
    }
}
