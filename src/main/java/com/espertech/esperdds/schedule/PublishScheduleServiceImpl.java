package com.espertech.esperdds.schedule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implements a scheduling service for callbacks to be made at a particular time.
 * Implemented by maintaining a map of time to list of handles and a map of handle to its list.
 * Client must explicitly advance the time.
 * Thread-safe for adding and removing callbacks and advancing time.
 */
public class PublishScheduleServiceImpl implements PublishScheduleService
{
    private final static Log log = LogFactory.getLog(PublishScheduleServiceImpl.class);

    private final SortedMap<Long, List<PublishScheduleHandle>> timeHandleMap;
    /**
     * Maps each handle to the very list it sits in within timeHandleMap, so remove needs no time
     * lookup. A handle is in at most one list.
     */
    private final Map<PublishScheduleHandle, List<PublishScheduleHandle>> handleSetMap;
    private volatile long currentTime;

    /**
     * Constructor - takes the start time as a parameter.
     * @param startTime current time
     */
    public PublishScheduleServiceImpl(long startTime) {
        this.timeHandleMap = new TreeMap<Long, List<PublishScheduleHandle>>();
        // Hashtable rejects null keys, so adding or removing a null handle throws
        // NullPointerException.
        this.handleSetMap = new Hashtable<PublishScheduleHandle, List<PublishScheduleHandle>>();
        this.currentTime = startTime;
    }

    /**
     * Release resources.
     */
    public void destroy() {
        log.debug("Destroying scheduling service");
        handleSetMap.clear();
        timeHandleMap.clear();
    }

    /**
     * Not synchronized; currentTime is volatile, so a read sees the last value set.
     */
    public long getTime() {
        return currentTime;
    }

    public final synchronized void setTime(long currentTime)
    {
        this.currentTime = currentTime;
    }

    /**
     * A handle already scheduled keeps its earlier time and must be removed before it can be
     * rescheduled. The trigger is relative to the last setTime, e.g. time 5000 plus 200 fires at
     * 5200.
     */
    public final synchronized boolean add(long afterMSec, PublishScheduleHandle handle) {
        if (handleSetMap.containsKey(handle)) {
            return false;
        }

        long triggerOnTime = currentTime + afterMSec;
        addTrigger(handle, triggerOnTime);
        return true;
    }

    public final synchronized void remove(PublishScheduleHandle handle) {
        List<PublishScheduleHandle> handleSet = handleSetMap.get(handle);

        if (handleSet == null) {
            return;
        }

        // The time key stays even when its list becomes empty; evaluate later drops it and adds
        // nothing.
        handleSet.remove(handle);
        handleSetMap.remove(handle);
    }

    public final synchronized void evaluate(Collection<PublishScheduleHandle> handles) {
        // headMap excludes its bound, so the +1 includes handles due exactly now, e.g. time 1000
        // takes keys up to and including 1000.
        SortedMap<Long, List<PublishScheduleHandle>> headMap = timeHandleMap.headMap(currentTime + 1);
        // Keys are collected and removed after the loops, because headMap is a live view and
        // removing from timeHandleMap while iterating it would throw
        // ConcurrentModificationException.
        List<Long> removeKeys = new LinkedList<Long>();

        // Add triggered statements to the result
        for (Map.Entry<Long, List<PublishScheduleHandle>> entry : headMap.entrySet()) {
            Long key = entry.getKey();
            List<PublishScheduleHandle> value = entry.getValue();
            removeKeys.add(key);

            for (PublishScheduleHandle handle : value) {
                // Handles come out in ascending time order, and in add order within one time.
                handles.add(handle);
            }
        }

        // Remove the triggered handles from the handle map
        for (Map.Entry<Long, List<PublishScheduleHandle>> entry : headMap.entrySet()) {
            for (PublishScheduleHandle handle : entry.getValue()) {
                handleSetMap.remove(handle);
            }
        }

        for (Long key : removeKeys) {
            timeHandleMap.remove(key);
        }
    }

    /**
     * Handles due at the same time share one list.
     */
    private void addTrigger(PublishScheduleHandle handle, long triggerTime) {
        List<PublishScheduleHandle> handleSet = timeHandleMap.get(triggerTime);

        // Add handle and time
        if (handleSet == null) {
            handleSet = new ArrayList<PublishScheduleHandle>();
            timeHandleMap.put(triggerTime, handleSet);
        }
        handleSet.add(handle);
        handleSetMap.put(handle, handleSet);
    }

    /**
     * Returns the number of handles for times scheduled
     * @return number of times scheduled
     */
    public int getTimeHandleCount() {
        return timeHandleMap.size();
    }

    /**
     * Returns the future-most time in the schedule for a callback
     * @return future-most scheduled time for a callback
     */
    public long getFurthestTimeHandle() {
        // Throws NoSuchElementException when nothing is scheduled.
        return timeHandleMap.lastKey();
    }

    /**
     * Returns the number of schedule callbacks
     * @return number of schedule callbacks
     */
    public int getScheduleHandleCount() {
        return handleSetMap.size();
    }

    /**
     * Returns an array of the handles scheduled.
     * @return array of schedule handles scheduled
     */
    public PublishScheduleHandle[] getHandles() {
        Set<PublishScheduleHandle> keySet = handleSetMap.keySet();
        return keySet.toArray(new PublishScheduleHandle[keySet.size()]);
    }
}
