package com.espertech.esperdds.spi.io;

import com.espertech.esper.client.EventBean;
import com.espertech.esper.client.EventType;
import com.espertech.esper.event.EventTypeSPI;
import com.espertech.esperdds.io.FastByteArrayStoreOutputStream;
import com.espertech.esperdds.renderer.EventByteDeserializerMeta;
import com.espertech.esperdds.renderer.EventTypeNamePropertyPair;
import com.espertech.esperdds.renderer.NestedSetterPair;
import com.espertech.esperdds.renderer.SetterPair;
import com.espertech.esperdds.util.EventAdapterUtil;

import java.lang.reflect.Array;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Renders events of one event type to bytes that EventByteDeserializerTypeBased reads back as a
 * map. It works from the same property list and metadata as the reader
 * (EventAdapterUtil.getProperties, EventByteDeserializerMeta), so both walk all simple, then
 * indexed, then mapped, then nested properties with the same serializers. Array, list, map and
 * fragment values carry a presence flag and, when present, arrays, lists, maps and indexed
 * fragments a count. A map entry with a null key is written as the null key only. Instances hold
 * no changing state and may be shared between threads.
 */
public class EventByteSerializer {

    private final EventByteDeserializerMeta meta;

    public EventByteSerializer(EventType eventType) {
        meta = new EventByteDeserializerMeta(EventAdapterUtil.getProperties((EventTypeSPI) eventType, false), new Stack<EventTypeNamePropertyPair>());
    }

    /**
     * Returns the bytes of the one event.
     */
    public byte[] render(EventBean event) {
        FastByteArrayStoreOutputStream buf = new FastByteArrayStoreOutputStream();
        render(event, meta, buf);
        return buf.getByteArrayFast();
    }

    private static void render(EventBean event, EventByteDeserializerMeta meta, FastByteArrayStoreOutputStream buf) {
        for (SetterPair simple : meta.getSimpleProperties()) {
            simple.getSerializer().serialize(event.get(simple.getName()), buf);
        }

        for (SetterPair indexed : meta.getIndexProperties()) {
            Object value = event.get(indexed.getName());
            buf.writeBoolean(value != null);
            if (value instanceof List) {
                List list = (List) value;
                buf.writeInt(list.size());
                for (Object item : list) {
                    indexed.getSerializer().serialize(item, buf);
                }
            }
            else if (value != null) {
                int len = Array.getLength(value);
                buf.writeInt(len);
                for (int i = 0; i < len; i++) {
                    indexed.getSerializer().serialize(Array.get(value, i), buf);
                }
            }
        }

        for (SetterPair mapped : meta.getMappedProperties()) {
            Map<?, ?> map = (Map<?, ?>) event.get(mapped.getName());
            buf.writeBoolean(map != null);
            if (map == null) {
                continue;
            }
            buf.writeInt(map.size());
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                buf.writeString(entry.getKey() == null ? null : entry.getKey().toString());
                if (entry.getKey() == null) {
                    continue;
                }
                buf.writeBoolean(entry.getValue() != null);
                if (entry.getValue() != null) {
                    mapped.getSerializer().serialize(entry.getValue(), buf);
                }
            }
        }

        for (NestedSetterPair nested : meta.getNestedProperties()) {
            Object fragment = event.getFragment(nested.getName());
            buf.writeBoolean(fragment != null);
            if (fragment == null) {
                continue;
            }
            if (!nested.isArray()) {
                render((EventBean) fragment, nested.getMetadata(), buf);
                continue;
            }
            EventBean[] events = (EventBean[]) fragment;
            buf.writeInt(events.length);
            for (EventBean item : events) {
                render(item, nested.getMetadata(), buf);
            }
        }
    }
}
