/*
 * Produces simulation events by wrapping one fixed DOM node as an event of the given type through
 * the engine's EventAdapterService. The adapter service is fetched from the engine once, at
 * construction, and every produce call adapts that same node again.
 */
package com.espertech.esperdds.sim;

import com.espertech.esper.client.EventBean;
import com.espertech.esper.core.service.EPServiceProviderSPI;
import com.espertech.esper.event.EventAdapterService;
import com.espertech.esper.event.EventTypeSPI;

import org.w3c.dom.Node;

public class SimulationRowFactoryXMLEvent implements SimulationRowFactory
{
    private final EventAdapterService eventAdapterService;
    private final EventTypeSPI type;
    private final Node node;

    public SimulationRowFactoryXMLEvent(EventTypeSPI typeSPI, EPServiceProviderSPI engine, Node node)
    {
        type = typeSPI;
        this.node = node;
        this.eventAdapterService = engine.getEventAdapterService();
    }

    public EventBean produce()
    {
        return eventAdapterService.adapterForTypedDOM(node, type);
    }
}
