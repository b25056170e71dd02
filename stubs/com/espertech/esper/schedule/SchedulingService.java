/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.schedule;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

/**
 * The engine's clock (system time in milliseconds) and callbacks run at a time on a daemon timer thread.
 */
public class SchedulingService {
    private static final Log log = LogFactory.getLog(SchedulingService.class);

    private final Timer timer = new Timer("engine-schedule", true);
    private final TreeMap<Long, List<Runnable>> handles = new TreeMap<Long, List<Runnable>>();

    public long getTime() {
        return System.currentTimeMillis();
    }

    /**
     * Runs the callback once when the delay has passed, unless it is removed before.
     * @param delayMsec delay in milliseconds
     * @param callback callback; an exception it throws is logged
     */
    public synchronized void add(long delayMsec, final Runnable callback) {
        final long time = getTime() + delayMsec;
        List<Runnable> callbacks = handles.get(time);
        if (callbacks == null) {
            callbacks = new ArrayList<Runnable>();
            handles.put(time, callbacks);
        }
        callbacks.add(callback);
        timer.schedule(new TimerTask() {
            public void run() {
                if (!remove(time, callback)) {
                    return;
                }
                try {
                    callback.run();
                } catch (RuntimeException ex) {
                    log.error("Schedule callback failed: " + ex.getMessage(), ex);
                }
            }
        }, delayMsec);
    }

    /**
     * Removes every pending run of the callback.
     */
    public synchronized void remove(Runnable callback) {
        for (Iterator<Map.Entry<Long, List<Runnable>>> it = handles.entrySet().iterator(); it.hasNext(); ) {
            List<Runnable> callbacks = it.next().getValue();
            while (callbacks.remove(callback)) {
                // removes all
            }
            if (callbacks.isEmpty()) {
                it.remove();
            }
        }
    }

    /**
     * @return number of pending callbacks
     */
    public synchronized int getScheduleHandleCount() {
        int count = 0;
        for (List<Runnable> callbacks : handles.values()) {
            count += callbacks.size();
        }
        return count;
    }

    /**
     * @return number of distinct times with pending callbacks
     */
    public synchronized int getTimeHandleCount() {
        return handles.size();
    }

    /**
     * @return the latest time with a pending callback, null when none
     */
    public synchronized Long getFurthestTimeHandle() {
        return handles.isEmpty() ? null : handles.lastKey();
    }

    /**
     * Drops all pending callbacks and stops the timer thread.
     */
    public synchronized void destroy() {
        handles.clear();
        timer.cancel();
    }

    private synchronized boolean remove(long time, Runnable callback) {
        List<Runnable> callbacks = handles.get(time);
        if (callbacks == null || !callbacks.remove(callback)) {
            return false;
        }
        if (callbacks.isEmpty()) {
            handles.remove(time);
        }
        return true;
    }
}
