/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.client;

/**
 * Receives a statement's output: new events, and old events (always null in the stand-in).
 */
public interface UpdateListener {
    void update(EventBean[] newEvents, EventBean[] oldEvents);
}
