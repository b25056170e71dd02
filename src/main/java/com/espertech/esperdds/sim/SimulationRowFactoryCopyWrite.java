/*
 * Produces each simulation event by passing the stored prototype event to the XMLPopulateFactory's
 * copy method, so every produce call yields whatever that copy returns for the same prototype.
 */
package com.espertech.esperdds.sim;

import com.espertech.esper.client.EventBean;
import com.espertech.esperdds.util.XMLPopulateFactory;

public class SimulationRowFactoryCopyWrite implements SimulationRowFactory
{
    private EventBean prototype;
    private XMLPopulateFactory copyMethod;

    public SimulationRowFactoryCopyWrite(EventBean prototype, XMLPopulateFactory copyMethod)
    {
        this.prototype = prototype;
        this.copyMethod = copyMethod;
    }

    public EventBean produce()
    {
        return copyMethod.copy(prototype);
    }
}
