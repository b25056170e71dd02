/*
 * Builds an XMLPopulateFactory for an event type from the writable properties that the event
 * adapter service reports for it. It keys the writables by property name in a LinkedHashMap. It
 * asks for a manufacturer over them in that map's order and a copy method over the same names. It
 * then hands both, along with the map, to the factory.
 */
package com.espertech.esperdds.util;

import com.espertech.esper.epl.core.MethodResolutionService;
import com.espertech.esper.event.EventAdapterService;
import com.espertech.esper.event.EventBeanCopyMethod;
import com.espertech.esper.event.EventBeanManufactureException;
import com.espertech.esper.event.EventBeanManufacturer;
import com.espertech.esper.event.EventTypeSPI;
import com.espertech.esper.event.WriteablePropertyDescriptor;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class XMLPopulateUtil {

    public static XMLPopulateFactory getFactory(EventTypeSPI eventType, EventAdapterService adapters, MethodResolutionService methodResolutionService)
            throws EventBeanManufactureException {
        Set<WriteablePropertyDescriptor> writables = adapters.getWriteableProperties(eventType);
        Map<String, WriteablePropertyDescriptor> properties = new LinkedHashMap<String, WriteablePropertyDescriptor>();
        Set<String> propertySet = new HashSet<String>();

        // A null writable set means the type cannot be populated, so the method fails with a
        // RuntimeException naming the type.
        if (writables == null) {
            throw new RuntimeException("Event type '" + eventType.getName() + "' does not have any writable properties");
        }

        for (WriteablePropertyDescriptor writable : writables) {
            // If two descriptors share a name, the map keeps the later descriptor at the first
            // one's position.
            properties.put(writable.getPropertyName(), writable);
            propertySet.add(writable.getPropertyName());
        }

        // The array follows the same map order that the factory uses for its indexes, so index i
        // in the values built by make lines up with array position i given to the manufacturer.
        WriteablePropertyDescriptor[] writableArray = properties.values().toArray(new WriteablePropertyDescriptor[properties.values().size()]);

        EventBeanManufacturer factory = adapters.getManufacturer(eventType, writableArray, methodResolutionService.getEngineImportService());
        EventBeanCopyMethod copyMethod = eventType.getCopyMethod(propertySet.toArray(new String[0]));
        return new XMLPopulateFactory(eventType.getName(), factory, properties, copyMethod);
    }
}
