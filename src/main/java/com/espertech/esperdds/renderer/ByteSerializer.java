/*
 * Contract for writing one value into a byte stream and reading it back in the same order and
 * layout.
 */
package com.espertech.esperdds.renderer;

import com.espertech.esperdds.io.FastByteArrayStoreInputStream;
import com.espertech.esperdds.io.FastByteArrayStoreOutputStream;

public interface ByteSerializer {

    void serialize(Object object, FastByteArrayStoreOutputStream buf);

    Object deserialize(FastByteArrayStoreInputStream buf);

    Class getDeserializedClass();
}
