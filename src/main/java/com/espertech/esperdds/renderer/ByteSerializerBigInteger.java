/*
 * Writes a BigInteger through the stream's own BigInteger encoding and reads it back the same way,
 * with no flag field of its own.
 */
package com.espertech.esperdds.renderer;

import com.espertech.esperdds.io.FastByteArrayStoreInputStream;
import com.espertech.esperdds.io.FastByteArrayStoreOutputStream;

import java.math.BigInteger;

public class ByteSerializerBigInteger implements ByteSerializer {

    public void serialize(Object object, FastByteArrayStoreOutputStream buf) {
        // There is no null check here; a null reference is passed straight to writeBigInteger.
        buf.writeBigInteger((BigInteger) object);
    }

    public Object deserialize(FastByteArrayStoreInputStream buf) {
        return buf.readBigInteger();
    }

    public Class getDeserializedClass() {
        return BigInteger.class;
    }
}
