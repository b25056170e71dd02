/*
 * Keeps an in-memory registry of simulations, keyed by generated ids, and validates a submitted
 * simulation request before registering it. addSimulation turns each row's XML content into a row
 * factory. XML event types get one built from a parsed DOM node, and other types get one built
 * from a populated prototype event. It then groups schedule items by millisecond offset in a
 * sorted map and passes both to a new Simulation. Start, stop, describe and destroy then work on
 * registered entries, and all public methods synchronize on the instance, so the map is only
 * touched under that lock.
 */
package com.espertech.esperdds.sim;

import com.espertech.esper.client.EventBean;
import com.espertech.esper.core.service.EPServiceProviderSPI;
import com.espertech.esper.epl.core.MethodResolutionServiceImpl;
import com.espertech.esper.event.EventBeanManufactureException;
import com.espertech.esper.event.EventTypeMetadata;
import com.espertech.esper.event.EventTypeSPI;
import com.espertech.esper.servicexml.AddSimulation;
import com.espertech.esper.servicexml.Item;
import com.espertech.esper.servicexml.Row;
import com.espertech.esper.util.UuidGenerator;
import com.espertech.esperdds.util.XMLPopulateFactory;
import com.espertech.esperdds.util.XMLPopulateUtil;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class SimulatorServiceImpl implements SimulatorService {
    private static Log log = LogFactory.getLog(SimulatorServiceImpl.class);

    /**
     * A LinkedHashMap keeps insertion order, so getSimulations and destroy walk simulations in the
     * order they were added.
     */
    private HashMap<String, Simulation> simulations = new LinkedHashMap<>();

    public synchronized List<SimulationDesc> getSimulations() {
        List<SimulationDesc> list = new ArrayList<>();
        for(Map.Entry<String, Simulation> entry : simulations.entrySet()) {
            Simulation sim = entry.getValue();
            list.add(toDesc(sim));
        }
        return list;
    }

    /**
     * An unknown id yields null here, whereas start and stop throw for an unknown id.
     */
    public synchronized SimulationDetailDesc getSimulationDetail(String simulationId) {
        Simulation sim = simulations.get(simulationId);
        if (sim == null) {
            return null;
        }
        SimulationDesc desc = toDesc(sim);
        return new SimulationDetailDesc(desc, sim.getXml(), sim.getLogEntries());
    }

    public synchronized void startSimulation(String id) {
        Simulation sim = simulations.get(id);
        if (sim == null) {
            throw new RuntimeException("Simulation by id '" + id + "' was not found");
        }
        // Only a STARTED simulation is rejected, and a simulation in any other state is passed on
        // to start().
        if (sim.getState() == SimulationState.STARTED) {
            throw new RuntimeException("Simulation by id '" + id + "' is already started");
        }
        sim.start();
    }

    public synchronized void stopSimulation(String id, boolean remove) {
        Simulation sim = simulations.get(id);
        if (sim == null) {
            throw new RuntimeException("Simulation by id '" + id + "' was not found");
        }
        // Stopping an already STOPPED simulation is a no-op rather than an error, so a later call
        // with remove set can still drop it from the registry.
        if (sim.getState() != SimulationState.STOPPED) {
            sim.stop();
        }

        if (remove) {
            simulations.remove(sim.getId());
        }
    }

    public synchronized void destroy() {
        // A RuntimeException from one simulation is logged and swallowed so the remaining
        // simulations are still destroyed and the map is still cleared.
        for(Map.Entry<String, Simulation> entry : simulations.entrySet()) {
            try {
                entry.getValue().destroy();
            }
            catch (RuntimeException ex) {
                log.debug("Error destroying simulation: " + ex.getMessage());
            }
        }
        simulations.clear();
    }

    /**
     * All validation happens before the registry is touched, so any SimulationValidationException
     * leaves the existing simulations unchanged and no id is issued.
     */
    public synchronized String addSimulation(AddSimulation request, String simulationXML, EPServiceProviderSPI engine) throws SimulationValidationException {

        Map<String, SimulationRowFactory> rowFactories = new HashMap<String, SimulationRowFactory>();
        for (Row row : request.getSimulation().getRows().getRowArray()) {
            String content;
            try {
                StringWriter writer = new StringWriter();
                // The row content is serialized to a string once; that string is later reparsed
                // for XML types or fed to the populate factory for other types.
                row.getContent().save(writer);
                content = writer.toString();
            } catch (IOException e) {
                String message = "Error in row '" + row.getRowId() + "', content cannot be saved: " + e.getMessage();
                log.error(message, e);
                throw new SimulationValidationException(message);
            }

            // The local name of the content's root element selects the event type, so the row must
            // name a type already known to the engine.
            String contentRoot = row.getContent().newXMLStreamReader().getLocalName();
            EventTypeSPI typeSPI = (EventTypeSPI) engine.getEventAdapterService().getExistsTypeByName(contentRoot);
            if (typeSPI == null) {
                String message = "Error in row '" + row.getRowId() + "', type by name '" + contentRoot + "' could not be found";
                throw new SimulationValidationException(message);
            }

            // The duplicate check runs after the type lookup, so a repeated row id whose type is
            // also unknown reports the type error instead.
            if (rowFactories.containsKey(row.getRowId())) {
                String message = "Error in row '" + row.getRowId() + "', the row id is not unique";
                throw new SimulationValidationException(message);
            }

            SimulationRowFactory rowFactory;

            // XML-typed events keep a DOM node for later event creation, while every other type
            // goes through a populate factory and a prototype bean.
            if (typeSPI.getMetadata().getOptionalApplicationType() == EventTypeMetadata.ApplicationType.XML) {
                Document contentDoc;
                try {
                    StringReader reader = new StringReader(content);
                    InputSource source = new InputSource(reader);
                    DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                    builderFactory.setNamespaceAware(true);
                    // do not resolve external entities in row content
                    builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    builderFactory.setXIncludeAware(false);
                    builderFactory.setExpandEntityReferences(false);
                    contentDoc = builderFactory.newDocumentBuilder().parse(source);
                }
                catch (Exception ex) {
                    String message = "Error parsing content: " + ex.getMessage();
                    throw new SimulationValidationException(message);
                }

                // Two levels are unwrapped from the document node: its single element, then that
                // element's single element, which becomes the event data handed to the row
                // factory.
                Node contentRootNode = contentDoc;
                Node typeRootNode = getFirstElement(contentRootNode);
                if (typeRootNode == null) {
                    String message = "Error in row '" + row.getRowId() + "', xml data child '" + contentRoot + "'" +
                            " has zero or multiple child nodes, expected a single child node for the event type name";
                    throw new SimulationValidationException(message);
                }

                // Extra sibling elements at either level make getFirstElement return null, so
                // content with several data elements is rejected rather than silently truncated.
                Node dataRootNode = getFirstElement(typeRootNode);
                if (dataRootNode == null) {
                    String message = "Error in row '" + row.getRowId() + "', xml data child '" + contentRoot + "'" +
                            " has zero or multiple child nodes, expected a single child node for event data";
                    throw new SimulationValidationException(message);
                }
                rowFactory = new SimulationRowFactoryXMLEvent(typeSPI, engine, dataRootNode);
            }
            else {
                XMLPopulateFactory factory;
                try {
                    // A manufacture failure here means events of this type cannot be created from
                    // XML at all, and it is reported as a validation error for the row.
                    factory = XMLPopulateUtil.getFactory(typeSPI, engine.getEventAdapterService(), new MethodResolutionServiceImpl(engine.getEngineImportService(), engine.getTimeProvider()));
                } catch (EventBeanManufactureException e) {
                    String message = "Error in row '" + row.getRowId() + "', cannot manufacture event of type '" + contentRoot + "': " + e.getMessage();
                    log.error(message, e);
                    throw new SimulationValidationException(message);
                }
                EventBean prototype;
                try {
                    // Making the prototype and copying it once up front surfaces population errors
                    // now, as validation errors, instead of while the simulation runs.
                    prototype = factory.make(content);
                    factory.copy(prototype);
                } catch (RuntimeException e) {
                    String message = "Error in row '" + row.getRowId() + "', cannot populate events of type '" + contentRoot + "': " + e.getMessage();
                    log.error(message, e);
                    throw new SimulationValidationException(message);
                }
                rowFactory = new SimulationRowFactoryCopyWrite(prototype, factory);
            }

            rowFactories.put(row.getRowId(), rowFactory);
        }

        // A TreeMap keeps offsets in ascending order, and rows that share an offset stay in the
        // order they appear in the schedule.
        TreeMap<Long, List<String>> offsetAndRowId = new TreeMap<Long, List<String>>();
        for (Item item : request.getSimulation().getSchedule().getItemArray()) {
            // A missing or whitespace-only row id is rejected before the lookup, so blank ids
            // never reach rowFactories.
            if (item.getRowId() == null || item.getRowId().trim().length() == 0) {
                String message = "Error in schedule item, the row id has not been provided";
                throw new SimulationValidationException(message);
            }

            // Every scheduled row id must match a row defined above, and rows that are never
            // scheduled are still kept in rowFactories.
            if (!rowFactories.containsKey(item.getRowId())) {
                String message = "Error in schedule item at offset " + item.getOffset() + "' content for row id '" + item.getRowId() + "' has not been provided";
                throw new SimulationValidationException(message);
            }

            double offsetSpecified = item.getOffset();
            // Seconds become milliseconds by truncation toward zero. For example, 1.5 gives 1500,
            // and 2.0001 and 2.0009 both give 2000, so those two items share one list.
            long offsetMSec = (long) (offsetSpecified * 1000);
            List<String> rowsForOffset = offsetAndRowId.get(offsetMSec);
            if (rowsForOffset == null) {
                rowsForOffset = new ArrayList<String>();
                offsetAndRowId.put(offsetMSec, rowsForOffset);
            }
            rowsForOffset.add(item.getRowId());
        }

        // The id is created only after validation succeeds and becomes both the map key and the
        // value returned to the caller.
        String id = UuidGenerator.generate();
        Simulation sim = new Simulation(id, request.getSimulation().getHeader().getName(), request.getSimulation().getHeader().getDescription(),
                request.getSimulation().getHeader().getLoop(),
                simulationXML, engine, offsetAndRowId, rowFactories);
        simulations.put(id, sim);
        return id;
    }

    /**
     * The single child element, or null when there are none or several.
     */
    private Node getFirstElement(Node parent) {
        Node node = null;
        for (int i = 0; i < parent.getChildNodes().getLength(); i++) {
            Node child = parent.getChildNodes().item(i);
            // Only Element children count, so whitespace text and comments between tags do not
            // make otherwise valid content fail, and a second element ends the scan with null.
            if (child instanceof Element) {
                if (node != null) {
                    return null;
                }
                node = child;
            }
        }
        return node;
    }

    private SimulationDesc toDesc(Simulation sim) {
        // The state is passed as its enum name string.
        return new SimulationDesc(sim.getDescription(), sim.getName(), sim.isLoop(), sim.getId(), sim.getState().name());
    }
}
