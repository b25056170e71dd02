package com.espertech.esperdds.sim;

/**
 * Detail of a simulation.
 */
public class SimulationDetailDesc
{
    private SimulationDesc desc;
    private String xmlDefinition;
    private SimulatorLogEntry[] logEntries;

    /**
     * Ctor.
     * @param desc short
     * @param xmlDefinition raw
     * @param logEntries last entries
     */
    public SimulationDetailDesc(SimulationDesc desc, String xmlDefinition, SimulatorLogEntry[] logEntries)
    {
        this.desc = desc;
        this.xmlDefinition = xmlDefinition;
        // The array is held as given. Entries from SimulatorLogKeeper.getLogEntries are a copy
        // taken at call time, so later log lines do not appear here.
        this.logEntries = logEntries;
    }

    /**
     * Short descriptor.
     * @return short
     */
    public SimulationDesc getDesc()
    {
        return desc;
    }

    /**
     * Definition in XML.
     * @return xml
     */
    public String getXmlDefinition()
    {
        return xmlDefinition;
    }

    public SimulatorLogEntry[] getLogEntries()
    {
        return logEntries;
    }
}
