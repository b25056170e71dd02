/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.client;

/**
 * States of a statement.
 */
public enum EPStatementState {
    STARTED, STOPPED, DESTROYED
}
