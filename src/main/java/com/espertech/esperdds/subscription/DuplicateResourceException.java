/*
 * Unchecked exception thrown when a resource id that already has an active entry is activated
 * again.
 */
package com.espertech.esperdds.subscription;

public class DuplicateResourceException extends RuntimeException {
    public DuplicateResourceException(String message) {
        super(message);
    }
}
