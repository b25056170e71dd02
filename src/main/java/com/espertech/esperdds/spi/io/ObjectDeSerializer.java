package com.espertech.esperdds.spi.io;

import com.espertech.esperdds.io.FastByteArrayStoreInputStream;
import com.espertech.esperdds.io.FastByteArrayStoreOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Java serialization of single objects. Failures, such as a value that is not Serializable, are
 * logged and thrown as RuntimeException.
 */
public class ObjectDeSerializer {
    private static final Log log = LogFactory.getLog(ObjectDeSerializer.class);

    /**
     * Returns the Java serialization bytes of the object.
     */
    public static byte[] serialize(Object obj) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(obj);
            out.close();
            return bytes.toByteArray();
        }
        catch (IOException ex) {
            String message = "Error serializing object: " + ex.getMessage();
            log.error(message, ex);
            throw new RuntimeException(message, ex);
        }
    }

    /**
     * Writes the length of the serialized object, then its bytes.
     */
    public static void serialize(Object obj, FastByteArrayStoreOutputStream buf) {
        byte[] bytes = serialize(obj);
        buf.writeInt(bytes.length);
        buf.writeFast(bytes);
    }

    /**
     * Reads one object from the stream's current position; there is no length before it.
     */
    public static Object deserializeDirect(FastByteArrayStoreInputStream in) {
        try {
            return new ObjectInputStream(in).readObject();
        }
        catch (IOException | ClassNotFoundException ex) {
            String message = "Error deserializing object: " + ex.getMessage();
            log.error(message, ex);
            throw new RuntimeException(message, ex);
        }
    }
}
