/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.client;

/**
 * Told of statement creation and of each state change (destroy included).
 */
public interface EPStatementStateListener {
    void onStatementCreate(EPServiceProvider serviceProvider, EPStatement statement);

    void onStatementStateChange(EPServiceProvider serviceProvider, EPStatement statement);
}
