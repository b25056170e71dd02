package com.espertech.esperdds.util;

/**
 * Capability to indicate a match.
 */
public interface PatternMatchIndicator
{
    /**
     * Indicates a met pattern.
     */
    public void matches();
}
