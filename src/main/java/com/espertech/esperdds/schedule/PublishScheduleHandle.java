package com.espertech.esperdds.schedule;

/**
 * Handle for a scheduled callback.
 */
public interface PublishScheduleHandle
{
    /**
     * Callback on scheduled time.
     */
    public void call();

    /**
     * Priority of the handle to evaluate. Callbacks made in order starting with 0.
     * @return priority (0 is highest).
     */
    public int priority();
}
