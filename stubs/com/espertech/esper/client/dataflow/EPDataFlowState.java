/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.client.dataflow;

/**
 * States of a dataflow instance.
 */
public enum EPDataFlowState {
    INSTANTIATED, RUNNING, CANCELLED
}
