package com.espertech.esperdds.subscription;

/**
 * Severity levels for free-text audit messages, listed from most to least severe.
 */
public enum MessageEntryLevel {
    ERROR,
    WARN,
    INFO
}
