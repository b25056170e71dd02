package com.espertech.esperdds.sim;

/**
 * Called by a simulator when fully stopped (state is STOPPED).
 */
public interface SimulationStopCallback
{
    /**
     * Stopped.
     */
    public void stopped();
}
