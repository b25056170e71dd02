package com.espertech.esperdds.schedule;

/**
 * Source of the current time.
 */
public interface TimeSource
{
    /**
     * Current time in milliseconds, as fed to the schedule service's setTime.
     */
    public long getTimeInMillis();
}
