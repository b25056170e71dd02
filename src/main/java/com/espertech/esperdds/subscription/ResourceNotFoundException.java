/*
 * Unchecked exception that carries only a text message for a missing resource.
 */
package com.espertech.esperdds.subscription;

public class ResourceNotFoundException extends RuntimeException {
    public ResourceNotFoundException(String message) {
        super(message);
    }
}
