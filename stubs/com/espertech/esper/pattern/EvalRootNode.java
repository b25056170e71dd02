/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.pattern;

import com.espertech.esper.schedule.SchedulingService;

/**
 * A pattern ready to run on an engine's schedule.
 */
public class EvalRootNode {
    private final EvalFactoryNode childNode;
    private final SchedulingService schedulingService;

    public EvalRootNode(EvalFactoryNode childNode, SchedulingService schedulingService) {
        this.childNode = childNode;
        this.schedulingService = schedulingService;
    }

    /**
     * Starts the pattern; each match calls the callback.
     * @return stops the pattern
     */
    public PatternStopCallback start(PatternMatchCallback callback, PatternContext context, boolean isRecoveringResilient) {
        return childNode.start(schedulingService, callback);
    }
}
