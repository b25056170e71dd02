/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.event;

import com.espertech.esper.client.EPException;
import com.espertech.esper.client.EventBean;
import com.espertech.esper.client.EventType;
import com.espertech.esper.client.FragmentEventType;
import com.espertech.esper.epl.core.EngineImportService;
import com.espertech.esper.util.SimpleTypeParser;
import com.espertech.esper.util.SimpleTypeParserFactory;
import org.w3c.dom.Node;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The declared event types of an engine (map types by name), and making events of them.
 */
public class EventAdapterService {
    private final EngineImportService engineImportService;
    private final Map<String, MapEventType> types = new LinkedHashMap<String, MapEventType>();

    public EventAdapterService(EngineImportService engineImportService) {
        this.engineImportService = engineImportService;
    }

    /**
     * Declares a map type. A property type naming a declared map type (optionally with "[]") makes the
     * property a fragment holding maps of that type; any other name is resolved by the import service.
     * @param name type name
     * @param propertyTypeNames property name to type name, in declaration order
     * @return the new type
     * @throws EPException when the name is taken or a type name does not resolve
     */
    public synchronized EventTypeSPI addMapType(String name, Map<String, String> propertyTypeNames) {
        if (types.containsKey(name)) {
            throw new EPException("Event type named '" + name + "' has already been declared");
        }
        Map<String, Class> propertyTypes = new LinkedHashMap<String, Class>();
        Map<String, FragmentEventType> fragments = new HashMap<String, FragmentEventType>();
        for (Map.Entry<String, String> entry : propertyTypeNames.entrySet()) {
            boolean indexed = entry.getValue().endsWith("[]");
            MapEventType fragmentType = types.get(indexed ? entry.getValue().substring(0, entry.getValue().length() - 2).trim() : entry.getValue());
            if (fragmentType != null) {
                fragments.put(entry.getKey(), new FragmentEventType(fragmentType, indexed));
                propertyTypes.put(entry.getKey(), indexed ? Map[].class : Map.class);
            } else {
                propertyTypes.put(entry.getKey(), engineImportService.resolveType(entry.getValue()));
            }
        }
        MapEventType type = new MapEventType(name, new EventTypeMetadata(EventTypeMetadata.ApplicationType.MAP, EventTypeMetadata.TypeClass.APPLICATION), propertyTypes, fragments);
        types.put(name, type);
        return type;
    }

    /**
     * Makes an undeclared map type, e.g. for a statement's output.
     * @param name type name
     * @param propertyTypes property name to class
     * @return the type
     */
    public EventTypeSPI createAnonymousMapType(String name, Map<String, Class> propertyTypes) {
        return new MapEventType(name, new EventTypeMetadata(EventTypeMetadata.ApplicationType.MAP, EventTypeMetadata.TypeClass.ANONYMOUS), propertyTypes, Collections.<String, FragmentEventType>emptyMap());
    }

    public synchronized void removeType(String name) {
        types.remove(name);
    }

    public synchronized EventType[] getAllTypes() {
        return types.values().toArray(new EventType[0]);
    }

    /**
     * @return the declared type, null when unknown
     */
    public synchronized EventType getExistsTypeByName(String name) {
        return types.get(name);
    }

    /**
     * Wraps a map as an event of a map type; the map is not copied.
     */
    public EventBean adapterForMap(Map<String, Object> map, EventType eventType) {
        return new MapEventBean((MapEventType) eventType, map);
    }

    /**
     * @param eventType type
     * @return the non-fragment properties of a map type in declaration order, null for any other type
     */
    public Set<WriteablePropertyDescriptor> getWriteableProperties(EventType eventType) {
        if (!(eventType instanceof MapEventType)) {
            return null;
        }
        Set<WriteablePropertyDescriptor> writables = new LinkedHashSet<WriteablePropertyDescriptor>();
        for (String name : eventType.getPropertyNames()) {
            if (eventType.getFragmentType(name) == null) {
                writables.add(new WriteablePropertyDescriptor(name, eventType.getPropertyType(name)));
            }
        }
        return writables;
    }

    /**
     * @return a manufacturer whose make puts values[i] under properties[i] of a new map event
     * @throws EventBeanManufactureException for a type that is not a map type or a property it does not have
     */
    public EventBeanManufacturer getManufacturer(EventTypeSPI eventType, final WriteablePropertyDescriptor[] properties, EngineImportService engineImportService)
            throws EventBeanManufactureException {
        Set<WriteablePropertyDescriptor> writables = getWriteableProperties(eventType);
        for (WriteablePropertyDescriptor property : properties) {
            if (writables == null || !writables.contains(property)) {
                throw new EventBeanManufactureException("Property " + property + " cannot be written for event type '" + eventType.getName() + "'");
            }
        }
        final MapEventType type = (MapEventType) eventType;
        return new EventBeanManufacturer() {
            public EventBean make(Object[] values) {
                Map<String, Object> map = new HashMap<String, Object>();
                for (int i = 0; i < properties.length; i++) {
                    map.put(properties[i].getPropertyName(), values[i]);
                }
                return new MapEventBean(type, map);
            }
        };
    }

    /**
     * Makes an event of a map type from a DOM node: each child element named like a property gives that
     * property's value, its text parsed as the property's class.
     * @throws RuntimeException when a text does not parse
     */
    public EventBean adapterForTypedDOM(Node node, EventTypeSPI eventType) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String name = child.getLocalName() != null ? child.getLocalName() : child.getNodeName();
            Class type = eventType.getPropertyType(name);
            SimpleTypeParser parser = type == null ? null : SimpleTypeParserFactory.getParser(type);
            if (parser != null) {
                map.put(name, parser.parse(child.getTextContent()));
            }
        }
        return new MapEventBean((MapEventType) eventType, map);
    }
}
