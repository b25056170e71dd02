/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.epl.variable;

/**
 * Told of each new value of a variable.
 */
public interface VariableChangeCallback {
    void update(Object newValue, Object oldValue);
}
