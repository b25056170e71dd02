/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.client;

/**
 * A fire-and-forget query that runs again on each execute.
 */
public interface EPOnDemandPreparedQuery {
    EPOnDemandQueryResult execute();

    EventType getEventType();
}
