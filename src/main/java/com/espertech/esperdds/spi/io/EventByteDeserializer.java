/*
 * Contract for reading one event object from a FastByteArrayStoreInputStream.
 */
package com.espertech.esperdds.spi.io;

import com.espertech.esperdds.io.FastByteArrayStoreInputStream;

public interface EventByteDeserializer {
    public Object deser(FastByteArrayStoreInputStream io);
}
