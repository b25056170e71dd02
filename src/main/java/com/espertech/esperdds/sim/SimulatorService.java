package com.espertech.esperdds.sim;

import com.espertech.esper.core.service.EPServiceProviderSPI;
import com.espertech.esper.servicexml.AddSimulation;

import java.util.List;

/**
 * Service provided for running simulations.
 */
public interface SimulatorService
{
    /**
     * Returns simulations.
     * @return simulations.
     */
    public List<SimulationDesc> getSimulations();

    /**
     * Returns simulation detail.
     * @param simulationId simulation id
     * @return simulation detail
     */
    public SimulationDetailDesc getSimulationDetail(String simulationId);

    /**
     * Add simulation.
     * @param simulation to add
     * @param xmlDefinition definition
     * @param epService engine
     * @return simulation id
     * @throws SimulationValidationException to indicate validation failure of the simulation respecting the engine configuration
     */
    public String addSimulation(AddSimulation simulation, String xmlDefinition, EPServiceProviderSPI epService) throws SimulationValidationException;

    /**
     * Stop simulation.
     * @param simulationId id
     * @param remove if set to true, removes a simulation, else stops
     */
    public void stopSimulation(String simulationId, boolean remove);

    /**
     * Start simulation.
     * @param simulationId id
     */
    public void startSimulation(String simulationId);

    /**
     * Call when shutting down.
     */
    public void destroy();

}
