/*
 * Converts event batches to and from a binary layout. unmarshal reads a message count, then for
 * each message a header of type ID, format byte, resource IDs, arrival time and activation ID
 * string. A control message defines a type and registers a deserializer for it in the TypeMapping.
 * Any other message is an update whose new and old rows are decoded with the deserializer already
 * registered for its type. A type's control message must therefore be decoded before its updates,
 * earlier in the same batch or into the same mapping beforehand. marshalEvents and marshalIterator
 * write a row count followed by length-prefixed rendered events, and unmarshalIterator reads the
 * iterator form back.
 */
package com.espertech.esperdds.publish;

import com.espertech.esper.client.EventBean;
import com.espertech.esper.servicexml.Definition;
import com.espertech.esperdds.io.FastByteArrayStoreInputStream;
import com.espertech.esperdds.io.FastByteArrayStoreOutputStream;
import com.espertech.esperdds.spi.io.EventByteDeserializer;
import com.espertech.esperdds.spi.io.EventByteDeserializerTypeBased;
import com.espertech.esperdds.spi.io.EventByteSerializer;
import com.espertech.esperdds.spi.io.IntArrayDeSerializer;
import com.espertech.esperdds.spi.io.TypeMapEntry;
import com.espertech.esperdds.spi.io.TypeMapping;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PublisherHelper {
    private static Log log = LogFactory.getLog(PublisherHelper.class);

    public static EventMessageBase[] unmarshal(byte[] bytes, TypeMapping deserializers) {
        FastByteArrayStoreInputStream buf = new FastByteArrayStoreInputStream(bytes);
        int len = buf.readInt();
        List<EventMessageBase> msg = new ArrayList<EventMessageBase>();
        for (int i = 0; i < len; i++) {
            int typeId = buf.readInt();
            byte formatByte = buf.readByte();
            PublisherFormatEnum formatType = PublisherFormatEnum.fromByte(formatByte);
            int[] resourceIds = IntArrayDeSerializer.read(buf);
            long arrivalTime = buf.readLong();
            // Read for every message, including control messages, so the header layout stays the
            // same; only updates use it.
            String optionalActivationId = buf.readString();

            // A control message carries the defined type ID, the definition XML and the target
            // string instead of rows.
            if (typeId == PublisherTypeEnum.TYPE_CONTROL_MSG.getTypeId()) {
                int typeIdDefined = buf.readInt();

                // parse definition
                String definitionStr = buf.readString();
                String targetStr = buf.readString();
                Definition definition;
                try {
                    definition = Definition.Factory.parse(definitionStr);
                } catch (Exception ex) {
                    String message = "Unexpected error parsing definition: " + ex.getMessage();
                    log.error(message, ex);
                    // All three fields of this message are already consumed, so skipping it leaves
                    // the stream aligned for the next message.
                    continue;
                }
                // Registered immediately, so later messages in the same batch that use
                // typeIdDefined can be decoded.
                deserializers.addType(typeIdDefined, new EventByteDeserializerTypeBased(definition.getPropertyArray()), targetStr);
                msg.add(new EventMessageManifest(typeId, formatType, resourceIds, arrivalTime, typeIdDefined, definition, targetStr));
            } else {
                TypeMapEntry typeEntry = deserializers.getTypes().get(typeId);
                if (typeEntry == null || typeEntry.getDeser() == null) {
                    log.error("Deserializer is not provided for type id '" + typeId + "'");
                    // Decoding stops here; messages decoded so far are returned and the rest of
                    // the buffer is ignored.
                    return msg.toArray(new EventMessageBase[msg.size()]);
                }
                EventByteDeserializer deserializer = typeEntry.getDeser();
                // The total message size bounds the row count and each row's length, because no
                // valid value can exceed the bytes received.
                Object[] newData = read(buf, deserializer, bytes.length);
                Object[] oldData = read(buf, deserializer, bytes.length);
                msg.add(new EventMessageUpdate(typeId, formatType, resourceIds, arrivalTime, newData, oldData, optionalActivationId));
            }
        }
        return msg.toArray(new EventMessageBase[msg.size()]);
    }

    public static Object[] unmarshalIterator(FastByteArrayStoreInputStream buf, EventByteDeserializerTypeBased deserializer) {
        int len = buf.readInt();
        // A row that fails to deserialize stays null in the returned array.
        Object[] msg = new Map[len];
        for (int i = 0; i < msg.length; i++) {
            int lenBytes = buf.readInt();
            byte[] readBuf = new byte[lenBytes];
            buf.readFast(readBuf);
            try {
                msg[i] = deserializer.deser(new FastByteArrayStoreInputStream(readBuf));
            } catch (RuntimeException ex) {
                log.error("Unexpected exception when unmarshalling event: " + ex.getMessage(), ex);
            }
        }
        return msg;
    }

    public static void marshalIterator(FastByteArrayStoreOutputStream buf, ArrayDeque<EventBean> list, EventByteSerializer serializer) {
        buf.writeInt(list.size());
        for (EventBean event : list) {
            byte[] marshalled = serializer.render(event);
            buf.writeInt(marshalled.length);
            buf.writeFast(marshalled);
        }
    }

    public static void marshalEvents(EventBean[] list, EventByteSerializer serializer, FastByteArrayStoreOutputStream buf, Integer maxRows) {
        // A null or negative maxRows means no limit. With five events and maxRows 2, the count
        // written is 2 and the loop below stops after two rows, so the count matches the rows
        // written.
        if (maxRows == null || maxRows < 0 || list.length <= maxRows) {
            buf.writeInt(list.length);
        } else {
            buf.writeInt(maxRows);
        }

        int numRows = 0;
        for (EventBean event : list) {
            if (maxRows != null && maxRows >= 0 && numRows >= maxRows) {
                break;
            }
            byte[] marshalled = serializer.render(event);
            buf.writeInt(marshalled.length);
            buf.writeFast(marshalled);
            numRows++;
        }
    }

    private static Object[] read(FastByteArrayStoreInputStream buf, EventByteDeserializer deserializer) {
        return read(buf, deserializer, Integer.MAX_VALUE);
    }

    private static Object[] read(FastByteArrayStoreInputStream buf, EventByteDeserializer deserializer, int maxLength) {
        // This count is a short, and a count of zero yields null rather than an empty array.
        int len = buf.readShort();
        if (len == 0) {
            return null;
        }
        // For example, a 100-byte message that claims 500 rows is rejected; the exception is not
        // caught in unmarshal and reaches its caller.
        if (len < 0 || len > maxLength) {
            throw new IllegalArgumentException("Invalid number of events in message: " + len);
        }
        Object[] maps = new Object[len];
        for (int i = 0; i < maps.length; i++) {
            int lenBytes = buf.readInt();
            if (lenBytes < 0 || lenBytes > maxLength) {
                throw new IllegalArgumentException("Invalid event length in message: " + lenBytes);
            }
            byte[] readBuf = new byte[lenBytes];
            buf.readFast(readBuf);
            try {
                maps[i] = deserializer.deser(new FastByteArrayStoreInputStream(readBuf));
            } catch (RuntimeException ex) {
                log.error("Unexpected exception when unmarshalling event: " + ex.getMessage(), ex);
            }
        }
        return maps;
    }
}
