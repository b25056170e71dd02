/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.core.service;

import com.espertech.esper.client.EPRuntime;

import java.util.Map;

/**
 * Runtime with variable types and routing counters.
 */
public interface EPRuntimeSPI extends EPRuntime {
    /**
     * @return the variable's class, null when no such variable
     */
    Class getVariableType(String variableName);

    Map<String, Class> getVariableTypeAll();

    /**
     * @return events routed inside the engine; the stand-in routes none (0)
     */
    long getRoutedInternal();

    /**
     * @return events routed out of listeners; the stand-in routes none (0)
     */
    long getRoutedExternal();
}
