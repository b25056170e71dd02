/*
 * Sorts property descriptors into simple, indexed, mapped and fragment groups, pairing each
 * non-fragment property with a deserializer from ByteSerializerFactory. For each fragment property
 * it builds a nested instance recursively from the descriptor's fragment properties. The
 * fragmentTypes stack holds the (fragment type, property name) pairs now being expanded on the
 * path from the root, so a pair already on that path is skipped rather than recursing without end.
 * The results are fixed into arrays that the getters return.
 */
package com.espertech.esperdds.renderer;

import com.espertech.esper.servicexml.Property;

import java.util.ArrayList;
import java.util.Stack;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EventByteDeserializerMeta {
    private static final Log log = LogFactory.getLog(EventByteDeserializerMeta.class);

    private final SetterPair[] simpleProperties;
    private final SetterPair[] indexProperties;
    private final SetterPair[] mappedProperties;
    private final NestedSetterPair[] nestedProperties;

    public EventByteDeserializerMeta(Property[] properties, Stack<EventTypeNamePropertyPair> fragmentTypes) {
        ArrayList<SetterPair> settersSimple = new ArrayList<SetterPair>();
        ArrayList<SetterPair> settersIndexed = new ArrayList<SetterPair>();
        ArrayList<SetterPair> settersMapped = new ArrayList<SetterPair>();
        ArrayList<NestedSetterPair> settersNested = new ArrayList<NestedSetterPair>();

        for (Property desc : properties) {
            String propertyName = desc.getName();
            ByteSerializer serializer = ByteSerializerFactory.getDeserializer(desc.getSerializer());

            // simple
            if (!desc.getIndexed() && !desc.getMapped() && desc.getFragmentTypeName() == null) {
                settersSimple.add(new SetterPair(propertyName, serializer));
            }

            // indexed
            else if (desc.getIndexed() && desc.getFragmentTypeName() == null) {
                settersIndexed.add(new SetterPair(propertyName, serializer));
            }

            // mapped
            else if (desc.getMapped() && desc.getFragmentTypeName() == null) {
                settersMapped.add(new SetterPair(propertyName, serializer));
            }

            // fragment type
            else if (desc.getFragmentTypeName() != null) {
                EventTypeNamePropertyPair pair = new EventTypeNamePropertyPair(desc.getFragmentTypeName(), propertyName);
                // A pair already on the stack is being expanded higher up the path, so this
                // property is dropped at this level and gets no NestedSetterPair at all.
                if (fragmentTypes.contains(pair)) {
                    // non-recursive add of event type
                    continue;
                }

                // The push before the recursion and the pop after it keep the stack equal to the
                // current path, so a later sibling or another branch may expand the same pair;
                // only a repeat along one path is cut.
                fragmentTypes.push(pair);
                EventByteDeserializerMeta fragmentMetaData = new EventByteDeserializerMeta(desc.getFragmentPropArray(), fragmentTypes);
                fragmentTypes.pop();
                // The descriptor's indexed-fragment flag becomes isArray, marking a property that
                // holds an array of fragment events.
                settersNested.add(new NestedSetterPair(propertyName, fragmentMetaData, desc.getFragmentIsIndexed()));
            }
        }
        this.simpleProperties = settersSimple.toArray(new SetterPair[settersSimple.size()]);
        this.indexProperties = settersIndexed.toArray(new SetterPair[settersIndexed.size()]);
        this.mappedProperties = settersMapped.toArray(new SetterPair[settersMapped.size()]);
        this.nestedProperties = settersNested.toArray(new NestedSetterPair[settersNested.size()]);
    }

    public SetterPair[] getSimpleProperties() {
        return simpleProperties;
    }

    public SetterPair[] getIndexProperties() {
        return indexProperties;
    }

    public NestedSetterPair[] getNestedProperties() {
        return nestedProperties;
    }

    public SetterPair[] getMappedProperties() {
        return mappedProperties;
    }
}
