package com.espertech.esperdds.schedule;

import java.util.Calendar;

// Helper class to manage the current date and time

public class TimeSourceSupport implements TimeSource
{
    /**
     * Holds a fixed time that changes only through setTime. Repeated calls return the same value
     * until then.
     */
    private Calendar current;

    /**
     * Setter for current time in milliseconds.
     * @param time in millis
     */
    public void setTime(long time)
    {
        // A new instance is created each time, so a Calendar returned earlier by getTime is not
        // altered.
        current = Calendar.getInstance();
        current.setTimeInMillis(time);
    }

    public TimeSourceSupport(long currentTime)
    {
        current = Calendar.getInstance();
        current.setTimeInMillis(currentTime);
    }

    /**
     * Ctor - takes hours, minutes and seconds as parameters
     * @param hour is the hour
     * @param min is the minute of the hour
     * @param sec is the second of the minute
     */
    public TimeSourceSupport(int hour, int min, int sec)
    {
        setTime(hour, min, sec);
    }

    /**
     * Setter for current time.
     * @param hour is the hour
     * @param min is the minute of the hour
     * @param sec is the second of the minute
     */
    public void setTime(int hour, int min, int sec)
    {
        current = Calendar.getInstance();
        // The date part is fixed and only the time of day varies, in the default time zone.
        // Milliseconds are cleared so that equal inputs give equal millis.
        current.set(2009, Calendar.APRIL, 2, hour, min, sec);
        current.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Returns calendar holding the current time.
     * @return calendar
     */
    public Calendar getTime()
    {
        return current;
    }

    public long getTimeInMillis()
    {
        return current.getTimeInMillis();
    }
}
