package com.espertech.esperdds.spi.io;

import com.espertech.esperdds.io.FastByteArrayStoreInputStream;
import com.espertech.esperdds.io.FastByteArrayStoreOutputStream;

/**
 * Writes an int array as its length followed by each value; read gives back an equal array.
 */
public class IntArrayDeSerializer {

    public static void write(int[] values, FastByteArrayStoreOutputStream buf) {
        buf.writeInt(values.length);
        for (int value : values) {
            buf.writeInt(value);
        }
    }

    public static int[] read(FastByteArrayStoreInputStream buf) {
        int[] values = new int[buf.readInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = buf.readInt();
        }
        return values;
    }
}
