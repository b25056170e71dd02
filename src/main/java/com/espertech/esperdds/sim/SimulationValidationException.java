package com.espertech.esperdds.sim;

/**
 * Exceptions thrown when validation of a simulation failed.
 */
public class SimulationValidationException extends Exception
{
    /**
     * A checked exception, so callers of addSimulation must handle a rejected definition.
     */
    public SimulationValidationException(String s)
    {
        super(s);
    }
}
