/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.client;

import com.espertech.esper.client.dataflow.EPDataFlowRuntime;

import java.util.Map;

/**
 * Sends events, runs fire-and-forget queries and reads or sets variables of an engine.
 */
public interface EPRuntime {
    /**
     * Hands the event to every started statement that selects its type or keeps it in a window.
     * @param event event
     */
    void sendEvent(EventBean event);

    /**
     * Runs "select * from W" against named window W.
     * @param epl query text
     * @return the window's current rows and type
     * @throws EPException for any other text or an unknown window
     */
    EPOnDemandQueryResult executeQuery(String epl);

    /**
     * Checks the query like executeQuery; each execute of the result runs it again on the current rows.
     * @param epl query text
     * @return prepared query
     */
    EPOnDemandPreparedQuery prepareQuery(String epl);

    /**
     * Sets a variable and tells its change callbacks.
     * @param variableName name
     * @param value new value, null allowed
     * @throws EPException for an unknown variable or a value not of its type
     */
    void setVariableValue(String variableName, Object value);

    Map<String, Object> getVariableValueAll();

    long getNumEventsEvaluated();

    EPDataFlowRuntime getDataFlowRuntime();
}
