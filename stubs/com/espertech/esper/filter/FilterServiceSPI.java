/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.filter;

/**
 * Registers listeners told of each evaluated event.
 */
public interface FilterServiceSPI {
    void addFilterServiceListener(FilterServiceListener listener);

    void removeFilterServiceListener(FilterServiceListener listener);
}
