/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.event;

import com.espertech.esper.client.EventBean;
import com.espertech.esper.client.EventPropertyDescriptor;
import com.espertech.esper.client.EventType;
import com.espertech.esper.client.FragmentEventType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An event type whose events are maps of property name to value. A property whose type is another map
 * type (or an array of it) holds maps of that type and is a fragment.
 */
class MapEventType implements EventTypeSPI {
    private final String name;
    private final EventTypeMetadata metadata;
    private final Map<String, Class> propertyTypes;
    private final Map<String, FragmentEventType> fragments;

    MapEventType(String name, EventTypeMetadata metadata, Map<String, Class> propertyTypes, Map<String, FragmentEventType> fragments) {
        this.name = name;
        this.metadata = metadata;
        this.propertyTypes = new LinkedHashMap<String, Class>(propertyTypes);
        this.fragments = fragments;
    }

    public String getName() {
        return name;
    }

    public String[] getPropertyNames() {
        return propertyTypes.keySet().toArray(new String[0]);
    }

    public Class getPropertyType(String propertyName) {
        return propertyTypes.get(propertyName);
    }

    public EventPropertyDescriptor[] getPropertyDescriptors() {
        EventPropertyDescriptor[] descriptors = new EventPropertyDescriptor[propertyTypes.size()];
        int i = 0;
        for (Map.Entry<String, Class> entry : propertyTypes.entrySet()) {
            FragmentEventType fragment = fragments.get(entry.getKey());
            Class type = entry.getValue();
            descriptors[i++] = new EventPropertyDescriptor(entry.getKey(), type, fragment != null ? fragment.isIndexed() : type.isArray(),
                    fragment == null && Map.class.isAssignableFrom(type));
        }
        return descriptors;
    }

    public FragmentEventType getFragmentType(String propertyName) {
        return fragments.get(propertyName);
    }

    public Class getUnderlyingType() {
        return Map.class;
    }

    public EventTypeMetadata getMetadata() {
        return metadata;
    }

    /**
     * Always null in this stub, even for a type declared to inherit other map types; the engine's
     * map event type returns the super types it was declared with.
     */
    public EventType[] getSuperTypes() {
        return null;
    }

    public EventBeanCopyMethod getCopyMethod(String[] properties) {
        if (!propertyTypes.keySet().containsAll(Arrays.asList(properties))) {
            return null;
        }
        return new EventBeanCopyMethod() {
            public EventBean copy(EventBean event) {
                return new MapEventBean(MapEventType.this, new HashMap<String, Object>((Map<String, Object>) event.getUnderlying()));
            }
        };
    }
}

/**
 * An event of a map event type.
 */
class MapEventBean implements EventBean {
    private final MapEventType type;
    private final Map<String, Object> values;

    MapEventBean(MapEventType type, Map<String, Object> values) {
        this.type = type;
        this.values = values;
    }

    public EventType getEventType() {
        return type;
    }

    public Object get(String propertyName) {
        return values.get(propertyName);
    }

    public Object getUnderlying() {
        return values;
    }

    public Object getFragment(String propertyName) {
        FragmentEventType fragment = type.getFragmentType(propertyName);
        Object value = values.get(propertyName);
        if (fragment == null || value == null) {
            return null;
        }
        MapEventType fragmentType = (MapEventType) fragment.getFragmentType();
        if (!fragment.isIndexed()) {
            return new MapEventBean(fragmentType, (Map<String, Object>) value);
        }
        Map[] maps = (Map[]) value;
        EventBean[] events = new EventBean[maps.length];
        for (int i = 0; i < maps.length; i++) {
            events[i] = maps[i] == null ? null : new MapEventBean(fragmentType, maps[i]);
        }
        return events;
    }
}
