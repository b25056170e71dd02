package com.espertech.esperdds.sim;

/**
 * Immutable summary of a simulation for listing. state is a String rather than SimulationState, so
 * it holds whatever text the caller passes.
 */
public class SimulationDesc
{
    private final String description;
    private final String name;
    private final boolean loop;
    private final String simulationId;
    private final String state;

    /**
     * Ctor.
     * @param description description
     * @param name name
     * @param loop loop
     * @param simulationId simulation id
     * @param state stopped or started
     */
    public SimulationDesc(String description, String name, boolean loop, String simulationId, String state)
    {
        this.description = description;
        this.name = name;
        this.loop = loop;
        this.simulationId = simulationId;
        this.state = state;
    }

    /**
     * Description.
     * @return description
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Simulation name.
     * @return name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Simulation id.
     * @return id
     */
    public String getSimulationId()
    {
        return simulationId;
    }

    /**
     * State.
     * @return state
     */
    public String getState()
    {
        return state;
    }

    public boolean isLoop()
    {
        return loop;
    }
}
