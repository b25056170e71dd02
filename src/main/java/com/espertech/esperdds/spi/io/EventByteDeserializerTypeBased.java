/*
 * Reads one event from a byte stream into a Map of property name to value, following a layout
 * fixed by EventByteDeserializerMeta, which is built from the property definitions. Properties are
 * read group by group (simple, indexed, mapped, then nested), each group in the meta's array
 * order, so the writer must emit fields in exactly that sequence. Nested properties recurse with
 * their own metadata and produce inner maps or arrays of maps. The meta is created once per
 * instance and only read here, while each call builds a fresh map.
 */
package com.espertech.esperdds.spi.io;

import com.espertech.esper.servicexml.Property;
import com.espertech.esperdds.io.FastByteArrayStoreInputStream;
import com.espertech.esperdds.renderer.EventByteDeserializerMeta;
import com.espertech.esperdds.renderer.NestedSetterPair;
import com.espertech.esperdds.renderer.SetterPair;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EventByteDeserializerTypeBased implements EventByteDeserializer {

    private static final Log log = LogFactory.getLog(EventByteDeserializerTypeBased.class);
    private final EventByteDeserializerMeta meta;

    public EventByteDeserializerTypeBased(Property[] property) {
        meta = new EventByteDeserializerMeta(property, new Stack<>());
    }

    public Object deser(FastByteArrayStoreInputStream buf)
    {
        Map<String, Object> map = new HashMap<String, Object>();
        recursiveDeser(map, buf, meta);
        return map;
    }

    private static void recursiveDeser(Map<String, Object> event, FastByteArrayStoreInputStream buf, EventByteDeserializerMeta meta) {
        SetterPair[] simpleProps = meta.getSimpleProperties();
        for (SetterPair simpleProp : simpleProps) {
            // Simple properties carry no presence flag, so the serializer reads the value straight
            // from the stream and any null handling is left to it.
            Object value = simpleProp.getSerializer().deserialize(buf);
            event.put(simpleProp.getName(), value);
        }

        SetterPair[] indexProps = meta.getIndexProperties();
        for (SetterPair indexProp : indexProps) {
            // An indexed value is a presence flag, then an int length, then that many items. For
            // example, true, 3 and three values give an array of length 3 of the serializer's
            // class, and a negative length makes Array.newInstance throw.
            boolean hasValue = buf.readBoolean();
            if (!hasValue) {
                event.put(indexProp.getName(), null);
            }
            else {
                int len = buf.readInt();
                Object arr = Array.newInstance(indexProp.getSerializer().getDeserializedClass(), len);
                for (int i = 0; i < len; i++) {
                    Object arrayItem = indexProp.getSerializer().deserialize(buf);
                    Array.set(arr, i, arrayItem);
                }
                event.put(indexProp.getName(), arr);
            }
        }

        SetterPair[] mappedProps = meta.getMappedProperties();
        for (SetterPair mappedProp : mappedProps) {
            boolean hasValue = buf.readBoolean();
            if (!hasValue) {
                event.put(mappedProp.getName(), null);
            }
            else {
                int len = buf.readInt();
                Map<String, Object> prop = new HashMap<String, Object>();
                for (int i = 0; i < len; i++) {
                    // A null key still consumes one of the len iterations but reads no flag or
                    // value after it. With len 2 and a null first key, only one entry is read.
                    String key = buf.readString();
                    if (key == null) {
                        continue;
                    }
                    // Each map entry has its own presence flag, so a key can map to null while the
                    // map itself exists.
                    boolean entryHasValue = buf.readBoolean();
                    if (!entryHasValue) {
                        prop.put(key, null);
                    }
                    else {
                        Object arrayItem = mappedProp.getSerializer().deserialize(buf);
                        prop.put(key, arrayItem);
                    }
                }
                event.put(mappedProp.getName(), prop);
            }
        }

        NestedSetterPair[] nestedProps = meta.getNestedProperties();
        for (NestedSetterPair nestedProp : nestedProps) {
            // A nested property starts with a presence flag. A single value recurses into a new
            // map, and an array reads an int length and fills a Map[] by recursing once per
            // element.
            boolean hasValue = buf.readBoolean();
            if (!hasValue) {
                event.put(nestedProp.getName(), null);
            }
            else if (!nestedProp.isArray()) {
                Map inner = new HashMap();
                recursiveDeser(inner, buf, nestedProp.getMetadata());
                event.put(nestedProp.getName(), inner);
            }
            else {
                int len = buf.readInt();
                Object arr = Array.newInstance(Map.class, len);
                // The array is stored before it is filled, which is harmless because the event
                // holds the same reference that the loop fills.
                event.put(nestedProp.getName(), arr);
                for (int i = 0; i < len; i++) {
                    Map inner = new HashMap();
                    recursiveDeser(inner, buf, nestedProp.getMetadata());
                    Array.set(arr, i, inner);
                }
            }
        }
    }
}
