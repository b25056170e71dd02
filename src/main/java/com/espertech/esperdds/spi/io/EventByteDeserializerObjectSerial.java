/*
 * Deserializes an event by passing the whole stream to ObjectDeSerializer.deserializeDirect, with
 * no per-type layout; the event is whatever object that call returns.
 */
package com.espertech.esperdds.spi.io;

import com.espertech.esperdds.io.FastByteArrayStoreInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EventByteDeserializerObjectSerial implements EventByteDeserializer {

    private static final Log log = LogFactory.getLog(EventByteDeserializerObjectSerial.class);

    public EventByteDeserializerObjectSerial() {
    }

    public Object deser(FastByteArrayStoreInputStream io) {
        return ObjectDeSerializer.deserializeDirect(io);
    }
}
