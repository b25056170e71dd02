/*
 * Pairs a time offset with the factory that makes the event for it; both are set in the
 * constructor and only read afterwards.
 */
package com.espertech.esperdds.sim;

/**
 * Row definition for running simulations.
 */
public class SimulationRow
{
    private long offset;
    private SimulationRowFactory factory;

    public SimulationRow(long offset, SimulationRowFactory factory) {
        this.offset = offset;
        this.factory = factory;
    }

    public long getOffset() {
        return offset;
    }

    public SimulationRowFactory getFactory() {
        return factory;
    }
}
