/*
 * Turns flat XML text into an event of one event type by matching element local names to the
 * type's writable property names. The constructor gives each writable property an index in map
 * iteration order and picks a text parser for its type. make streams the XML with StAX and parses
 * the text under each matching start element into the values slot for that index. It then passes
 * the array to the event manufacturer, while copy delegates to the type's copy method.
 */
package com.espertech.esperdds.util;

import com.espertech.esper.client.EventBean;
import com.espertech.esper.event.EventBeanCopyMethod;
import com.espertech.esper.event.EventBeanManufacturer;
import com.espertech.esper.event.WriteablePropertyDescriptor;
import com.espertech.esper.util.SimpleTypeParser;
import com.espertech.esper.util.SimpleTypeParserFactory;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class XMLPopulateFactory {

    private static Log log = LogFactory.getLog(XMLPopulateFactory.class);

    private final String eventTypeName;
    private final EventBeanManufacturer factory;
    private final EventBeanCopyMethod copyMethod;
    private final Map<String, XMLUtilEntry> properties;

    public XMLPopulateFactory(String eventTypeName, EventBeanManufacturer factory, Map<String, WriteablePropertyDescriptor> writables, EventBeanCopyMethod copyMethod) {
        this.eventTypeName = eventTypeName;
        this.factory = factory;
        this.copyMethod = copyMethod;
        // A LinkedHashMap keeps the writables' iteration order, so the index assigned below is the
        // position of each property in the array handed to the manufacturer.
        properties = new LinkedHashMap<String, XMLUtilEntry>();

        int index = 0;
        for (Map.Entry<String, WriteablePropertyDescriptor> pair : writables.entrySet()) {
            // The parser can be null; make skips properties without a parser and leaves their slot
            // null.
            SimpleTypeParser parser = SimpleTypeParserFactory.getParser(pair.getValue().getType());
            properties.put(pair.getKey(), new XMLUtilEntry(index, pair.getValue(), parser));
            index++;
        }
    }

    public EventBean copy(EventBean prototype) {
        return copyMethod.copy(prototype);
    }

    /**
     * Elements match by local name at any depth, regardless of namespace. Example: for
     * <order><id>7</id><qty>3</qty></order> with writables id and qty, the slots get the parsed
     * values of "7" and "3", and order, which has no entry, is skipped. If a name occurs twice,
     * the later value overwrites the earlier one.
     */
    public EventBean make(String xml) {
        try {

            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            // do not resolve external entities
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            XMLStreamReader reader = inputFactory.createXMLStreamReader(new StringReader(xml));
            // Slots for properties that never appear in the document stay null and reach the
            // manufacturer as null.
            Object[] values = new Object[properties.size()];
            // After a property's text the reader already stands on the next event, which may be a nested start tag.
            boolean atNextEvent = false;

            while (reader.hasNext()) {

                // Example: for <x>1<y>2</y></x> with properties x and y, reading x's text leaves
                // the reader on y's start tag, so calling next here would skip y.
                int eventType = atNextEvent ? reader.getEventType() : reader.next();
                atNextEvent = false;

                if (eventType == XMLStreamReader.START_ELEMENT) {
                    String elementName = reader.getLocalName();

                    XMLUtilEntry entry = properties.get(elementName);
                    if (entry != null && entry.parser != null) {
                        // Steps off the start tag. For an empty element such as <id/> the next
                        // event is END_ELEMENT, so the parser receives an empty string.
                        reader.next();
                        String content = getCoalescedText(reader);

                        Object value = entry.getParser().parse(content);
                        values[entry.getIndex()] = value;
                        atNextEvent = true;
                    }
                }
            }
            reader.close();

            return factory.make(values);
        } catch (Throwable ex) {
            String message = "Unexpected exception converting XML document to event type '" + eventTypeName + "': " + ex.getMessage();
            log.error(message + " when parsing xml '" + xml + "'", ex);
            throw new RuntimeException(message, ex);
        }
    }

    // Joins consecutive character events into a single string
    private static String getCoalescedText(XMLStreamReader reader) throws XMLStreamException {
        StringBuilder builder = new StringBuilder();
        char[] buf = new char[1024];
        // Loops while the current event is CHARACTERS and returns with the reader on the first
        // event of another kind; make relies on that position.
        while (reader.getEventType() == XMLStreamReader.CHARACTERS) {
            int off = 0, len;
            do {
                // Copies at most buf.length characters from offset off of the current text, and a
                // full buffer means more may remain. Example: 2500 characters are read as 1024,
                // 1024 and then 452, which ends the loop.
                len = reader.getTextCharacters(off, buf, 0, buf.length);
                if (len != 0) {
                    builder.append(buf, 0, len);
                }
                off += len;
            } while (len >= buf.length);

            // A parser may report one text as several CHARACTERS events, and each one is appended
            // in turn.
            reader.next();
        }
        return builder.toString();
    }

    /**
     * Lookup record for one property: its slot index in the values array, its writable descriptor
     * and its parser, which may be null.
     */
    public static class XMLUtilEntry {
        private int index;
        private WriteablePropertyDescriptor descriptor;
        private SimpleTypeParser parser;

        public XMLUtilEntry(int index, WriteablePropertyDescriptor descriptor, SimpleTypeParser parser) {
            this.index = index;
            this.descriptor = descriptor;
            this.parser = parser;
        }

        public int getIndex() {
            return index;
        }

        public WriteablePropertyDescriptor getDescriptor() {
            return descriptor;
        }

        public SimpleTypeParser getParser() {
            return parser;
        }

        @Override
        public String toString() {
            return "XMLUtilEntry{" +
                    "index=" + index +
                    ", descriptor=" + descriptor +
                    ", parser=" + parser +
                    '}';
        }
    }
}
