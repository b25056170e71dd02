package com.espertech.esperdds.subscription;

/**
 * Unchecked, so it can be thrown without a throws declaration.
 */
public class SubscriptionNotFoundException extends RuntimeException {
    public SubscriptionNotFoundException(String message) {
        super(message);
    }
}
