package com.espertech.esperdds.sim;

/**
 * State of a simulation.
 */
public enum SimulationState
{
    /**
     * STARTED from start until stop, or until the runner ends on its own.
     */
    STOPPED, STARTED
}
