/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.client;

import java.lang.annotation.Annotation;

/**
 * A statement: its text, state, annotations, output type, listeners and current rows.
 */
public interface EPStatement {
    String getName();

    /**
     * @return the text as created, annotations included
     */
    String getText();

    EPStatementState getState();

    /**
     * @return engine time in milliseconds of the last state change (creation counts)
     */
    long getTimeLastStateChange();

    boolean isPattern();

    boolean isDestroyed();

    /**
     * @return the Name and Description annotations read from the text; empty, never null
     */
    Annotation[] getAnnotations();

    EventType getEventType();

    /**
     * @return iterator over a snapshot of the rows the statement holds (window rows, last selected event)
     */
    SafeIterator<EventBean> safeIterator();

    void addListener(UpdateListener listener);

    void removeListener(UpdateListener listener);

    /**
     * Starts a stopped statement.
     * @throws IllegalStateException when not stopped
     */
    void start();

    /**
     * Stops a started statement: it no longer receives events or timer matches.
     * @throws IllegalStateException when not started
     */
    void stop();

    /**
     * Destroys the statement and drops what it declared (schema type, window, variable, dataflow).
     * @throws IllegalStateException when already destroyed
     */
    void destroy();
}
