package com.espertech.esperdds.sim;

import com.espertech.esper.client.EventBean;

/**
 * Factory for creating a particular row in simulation runs.
 */
public interface SimulationRowFactory
{
    /**
     * Produce a new row.
     * @return row
     */
    public EventBean produce();
}
