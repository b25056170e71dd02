package com.espertech.esperdds.schedule;

import java.util.Collection;

/**
 * This service allows buckets of callbacks to be scheduled for one or more points in time.
 */
public interface PublishScheduleService
{
    /**
     * Set the current time.
     * @param time in millis
     */
    public void setTime(long time);

    /**
     * Add the specified callback and time to the scheduler.
     * @param afterMSec number of msec
     * @param handle callback
     * @return true if scheduled, false if already scheduled
     */
    public boolean add(long afterMSec, PublishScheduleHandle handle);

    /**
     * Evaluates a given schedule and returns ready handles.
     * @param handles is a collection to which to add handles
     */
    public void evaluate(Collection<PublishScheduleHandle> handles);

    /**
     * Remove a scheduled handle from the schedule.
     * @param handle to remove
     */
    public void remove(PublishScheduleHandle handle);

    /**
     * Release resources.
     */
    public void destroy();
}
