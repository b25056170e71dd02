/*
 * Stores timestamped simulation log messages behind a read-write lock: readers share it, while
 * addLog takes it exclusively. getLogEntries returns a new array holding the entries in insertion
 * order.
 */
package com.espertech.esperdds.sim;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Keeps a rolling array of log messages. Thread-safe for reading and writing.
 */
public class SimulatorLogKeeper
{
    private ReadWriteLock logEntryLock;
    private List<SimulatorLogEntry> logEntries = new ArrayList<SimulatorLogEntry>();

    public SimulatorLogKeeper()
    {
        this.logEntryLock = new ReentrantReadWriteLock();
    }

    public SimulatorLogEntry[] getLogEntries()
    {
        logEntryLock.readLock().lock();
        try
        {
            return logEntries.toArray(new SimulatorLogEntry[logEntries.size()]);
        }
        finally
        {
            logEntryLock.readLock().unlock();
        }
    }

    public void addLog(String message)
    {
        logEntryLock.writeLock().lock();
        try
        {
            long now = new Date().getTime();
            logEntries.add(new SimulatorLogEntry(now, message));

            // Trimming begins only when the 101st entry is added. The oldest entry is dropped,
            // which brings the list back to 100, and then leading entries more than one hour
            // (3,600,000 ms) older than the new one are dropped too. Example: with 100 entries all
            // two hours old, adding one leaves only the new entry.
            if (logEntries.size() > 100)
            {
                logEntries.remove(0);
                while ((!logEntries.isEmpty()) && ((now - logEntries.get(0).getDate()) > (1000 * 60 * 60)))
                {
                    logEntries.remove(0);
                }
            }
        }
        finally
        {
            logEntryLock.writeLock().unlock();
        }
    }
}
