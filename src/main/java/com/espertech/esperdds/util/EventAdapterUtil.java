package com.espertech.esperdds.util;

import com.espertech.esper.client.EventPropertyDescriptor;
import com.espertech.esper.client.EventType;
import com.espertech.esper.client.FragmentEventType;
import com.espertech.esper.event.EventTypeSPI;
import com.espertech.esper.servicexml.Property;
import com.espertech.esperdds.renderer.ByteSerializerFactory;
import com.espertech.esperdds.renderer.EventTypeNamePropertyPair;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Describes the properties of an event type or class as servicexml properties: name, simple type
 * name, the ByteSerializer that renders the value (for arrays and lists the element, for maps the
 * values), indexed and mapped flags, and for a property holding events the fragment type with its
 * own properties. EventByteSerializer and EventByteDeserializerTypeBased both work from this list.
 */
public class EventAdapterUtil {
    private static final Log log = LogFactory.getLog(EventAdapterUtil.class);

    /**
     * Lists the event type's properties in its declaration order. A fragment property whose
     * fragment type and name already lead to it higher up gets no fragment properties, which cuts
     * recursive types. The properties have no writability information, so displayWriteCopy
     * changes nothing.
     */
    public static Property[] getProperties(EventTypeSPI eventType, boolean displayWriteCopy) {
        return getProperties(eventType, new Stack<EventTypeNamePropertyPair>());
    }

    /**
     * Lists the bean properties of the class, by name; a class without bean properties gives an
     * empty array.
     */
    public static Property[] getProperties(Class clazz, boolean displayWriteCopy) {
        PropertyDescriptor[] descriptors;
        try {
            descriptors = Introspector.getBeanInfo(clazz, Object.class).getPropertyDescriptors();
        }
        catch (IntrospectionException ex) {
            log.warn("Failed to introspect class " + clazz.getName() + ": " + ex.getMessage(), ex);
            return new Property[0];
        }
        Property[] properties = new Property[descriptors.length];
        for (int i = 0; i < descriptors.length; i++) {
            Class type = descriptors[i].getPropertyType();
            boolean indexed = type != null && (type.isArray() || List.class.isAssignableFrom(type));
            boolean mapped = type != null && Map.class.isAssignableFrom(type);
            properties[i] = newProperty(descriptors[i].getName(), type, indexed, mapped);
        }
        return properties;
    }

    private static Property[] getProperties(EventType eventType, Stack<EventTypeNamePropertyPair> fragmentTypes) {
        EventPropertyDescriptor[] descriptors = eventType.getPropertyDescriptors();
        Property[] properties = new Property[descriptors.length];
        for (int i = 0; i < descriptors.length; i++) {
            EventPropertyDescriptor desc = descriptors[i];
            Property property = newProperty(desc.getPropertyName(), desc.getPropertyType(), desc.isIndexed(), desc.isMapped());
            FragmentEventType fragment = eventType.getFragmentType(desc.getPropertyName());
            if (fragment != null) {
                EventType fragmentType = fragment.getFragmentType();
                property.setFragmentTypeName(fragmentType.getName());
                property.setFragmentTypeUnd(fragmentType.getUnderlyingType().toString());
                property.setFragmentIsIndexed(fragment.isIndexed());
                EventTypeNamePropertyPair pair = new EventTypeNamePropertyPair(fragmentType.getName(), desc.getPropertyName());
                if (!fragmentTypes.contains(pair)) {
                    fragmentTypes.push(pair);
                    property.setFragmentPropArray(getProperties(fragmentType, fragmentTypes));
                    fragmentTypes.pop();
                }
            }
            properties[i] = property;
        }
        return properties;
    }

    private static Property newProperty(String name, Class type, boolean indexed, boolean mapped) {
        Property property = Property.Factory.newInstance();
        property.setName(name);
        if (type != null) {
            property.setType(type.getSimpleName());
        }
        Class valueType = type;
        if (indexed) {
            valueType = type != null && type.isArray() ? type.getComponentType() : null;
        }
        else if (mapped) {
            valueType = null;
        }
        property.setSerializer(ByteSerializerFactory.getSerializer(valueType == null ? Object.class : valueType).getClass().getSimpleName());
        property.setIndexed(indexed);
        property.setMapped(mapped);
        return property;
    }
}
