/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.event;

/**
 * No manufacturer can be made for the type and properties.
 */
public class EventBeanManufactureException extends Exception {
    public EventBeanManufactureException(String message) {
        super(message);
    }
}
