package com.espertech.esperdds.schedule;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Asks a schedule service to evaluate and execute callbacks from the time task.
 * Thread-safe to execute.
 */
public class PublishScheduleTimerTask extends TimerTask
{
    private final static Log log = LogFactory.getLog(PublishScheduleTimerTask.class);

    private final PublishScheduleService schedulingService;
    private final TimeSource timeSource;

    /**
     * Ctor.
     *
     * @param scheduleService is the scheduling service
     * @param timeSource for getting the current time
     */
    public PublishScheduleTimerTask(PublishScheduleService scheduleService, TimeSource timeSource)
    {
        this.schedulingService = scheduleService;
        this.timeSource = timeSource;
    }

    /**
     * Advances the service to the time source's time, then calls due handles in two passes: all
     * priority 0 first, then all priority 1. Handles with any other priority are taken off the
     * schedule but not called.
     */
    public void run()
    {
        long currentTime = timeSource.getTimeInMillis();
        schedulingService.setTime(currentTime);
        List<PublishScheduleHandle> handles = new ArrayList<PublishScheduleHandle>();
        schedulingService.evaluate(handles);

        for (PublishScheduleHandle handle : handles)
        {
            // A RuntimeException from one handle is logged, and the remaining handles still run.
            try
            {
                // process the first priority
                if (handle.priority() == 0)
                {
                    handle.call();
                }
            }
            catch (RuntimeException ex)
            {
                log.error("Unexpected error calling schedule: " + ex.getMessage(), ex);
            }
        }

        for (PublishScheduleHandle handle : handles)
        {
            try
            {
                // process the second priority
                if (handle.priority() == 1)
                {
                    handle.call();
                }
            }
            catch (RuntimeException ex)
            {
                log.error("Unexpected error calling schedule: " + ex.getMessage(), ex);
            }
        }
    }

}
