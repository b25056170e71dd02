/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.pattern;

/**
 * Stops a running pattern.
 */
public interface PatternStopCallback {
    void stop();
}
