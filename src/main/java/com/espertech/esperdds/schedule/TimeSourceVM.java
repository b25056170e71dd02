package com.espertech.esperdds.schedule;

import java.util.Calendar;

/**
 * Reads the JVM wall clock on every call and keeps no state.
 */
public class TimeSourceVM implements TimeSource
{
    /**
     * Returns calendar holding the current time.
     * @return calendar
     */
    public Calendar getTime()
    {
        return Calendar.getInstance();
    }

    public long getTimeInMillis()
    {
        return Calendar.getInstance().getTimeInMillis();
    }
}
