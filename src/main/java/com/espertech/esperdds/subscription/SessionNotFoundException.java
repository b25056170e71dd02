/*
 * Unchecked exception that carries only a text message for an unknown session.
 */
package com.espertech.esperdds.subscription;

public class SessionNotFoundException extends RuntimeException {
    public SessionNotFoundException(String message) {
        super(message);
    }
}
