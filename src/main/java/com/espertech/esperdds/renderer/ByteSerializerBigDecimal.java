/*
 * Encodes a BigDecimal, or null, as a null flag followed by its scale and its unscaled value, and
 * rebuilds the number exactly from those two parts.
 */
package com.espertech.esperdds.renderer;

import com.espertech.esperdds.io.FastByteArrayStoreInputStream;
import com.espertech.esperdds.io.FastByteArrayStoreOutputStream;

import java.math.BigDecimal;
import java.math.BigInteger;

public class ByteSerializerBigDecimal implements ByteSerializer {

    public void serialize(Object object, FastByteArrayStoreOutputStream buf) {
        boolean isNull = object == null;
        // Here true means null, which is the reverse of the presence flag the boxed serializers
        // write.
        buf.writeBoolean(isNull);
        if (!isNull) {
            BigDecimal bigDecimal = (BigDecimal) object;
            buf.writeInt(bigDecimal.scale());
            buf.writeBigInteger(bigDecimal.unscaledValue());
        }
    }

    public Object deserialize(FastByteArrayStoreInputStream buf) {

        boolean isNull = buf.readBoolean();
        if (isNull) {
            return null;
        }
        int scale = buf.readInt();
        BigInteger bigInt = buf.readBigInteger();
        // For example, 12.50 is written as scale 2 and unscaled value 1250, and it reads back as
        // 12.50 with its scale kept.
        return new BigDecimal(bigInt, scale);
    }

    public Class getDeserializedClass() {
        return BigDecimal.class;
    }
}
