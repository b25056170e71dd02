/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.pattern;

import com.espertech.esper.core.context.util.AgentInstanceContext;

/**
 * The pattern context a pattern runs in.
 */
public class PatternAgentInstanceContext {
    private final PatternContext patternContext;

    public PatternAgentInstanceContext(PatternContext patternContext, AgentInstanceContext agentInstanceContext, boolean hasConsumingFilter) {
        this.patternContext = patternContext;
    }

    public PatternContext getPatternContext() {
        return patternContext;
    }
}
