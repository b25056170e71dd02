/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.client.dataflow;

/**
 * One instance of a declared dataflow: INSTANTIATED, then RUNNING after start, CANCELLED after cancel.
 */
public interface EPDataFlowInstance {
    String getDataFlowName();

    String getInstanceId();

    EPDataFlowState getState();

    /**
     * @throws IllegalStateException unless INSTANTIATED
     */
    void start();

    void cancel();
}
