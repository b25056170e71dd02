/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.client;

/**
 * An engine: statements (administrator), events and variables (runtime) under one URI.
 */
public interface EPServiceProvider {
    EPAdministrator getEPAdministrator();

    EPRuntime getEPRuntime();

    String getURI();

    /**
     * Registers a listener told of every statement creation and every state change of this engine.
     * @param listener listener
     */
    void addStatementStateListener(EPStatementStateListener listener);

    /**
     * Destroys all statements, stops the schedule and removes the engine from the manager.
     */
    void destroy();

    boolean isDestroyed();
}
