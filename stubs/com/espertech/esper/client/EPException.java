/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.client;

/**
 * Unchecked engine failure.
 */
public class EPException extends RuntimeException {
    public EPException(String message) {
        super(message);
    }

    public EPException(String message, Throwable cause) {
        super(message, cause);
    }
}
