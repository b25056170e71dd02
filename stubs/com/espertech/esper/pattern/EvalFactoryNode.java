/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.pattern;

import com.espertech.esper.schedule.SchedulingService;

import java.util.HashMap;

/**
 * A timer pattern "[every] timer:interval(..)": its interval and whether it repeats.
 */
public class EvalFactoryNode {
    private final boolean every;
    private final long intervalMsec;

    public EvalFactoryNode(boolean every, long intervalMsec) {
        this.every = every;
        this.intervalMsec = intervalMsec;
    }

    /**
     * Runs the pattern on the schedule: one match when the interval has passed, or with every a match after
     * each interval, until stopped.
     * @param schedulingService the engine's schedule
     * @param callback told of each match
     * @return stops the pattern
     */
    public PatternStopCallback start(final SchedulingService schedulingService, final PatternMatchCallback callback) {
        class TimerRun implements Runnable, PatternStopCallback {
            private volatile boolean stopped;

            public void run() {
                if (stopped) {
                    return;
                }
                if (every) {
                    schedulingService.add(intervalMsec, this);
                }
                callback.matchFound(new HashMap<String, Object>());
            }

            public void stop() {
                stopped = true;
                schedulingService.remove(this);
            }
        }
        TimerRun run = new TimerRun();
        schedulingService.add(intervalMsec, run);
        return run;
    }
}
