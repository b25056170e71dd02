/*
 * Holds one log message with the epoch-millisecond time at which SimulatorLogKeeper recorded it.
 */
package com.espertech.esperdds.sim;

public class SimulatorLogEntry
{
    private long date;
    private String text;

    public SimulatorLogEntry(long date, String text)
    {
        this.date = date;
        this.text = text;
    }

    public long getDate()
    {
        return date;
    }

    public String getText()
    {
        return text;
    }
}
