/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.pattern;

/**
 * Root above a pattern node; makes the runnable root for a pattern context.
 */
public class EvalRootFactoryNode {
    private EvalFactoryNode childNode;

    public void addChildNode(EvalFactoryNode childNode) {
        this.childNode = childNode;
    }

    /**
     * @return a root running the child node on the schedule of the context's engine
     */
    public EvalRootNode makeEvalNodeRoot(PatternAgentInstanceContext agentInstanceContext) {
        return new EvalRootNode(childNode, agentInstanceContext.getPatternContext().getStatementContext().getServicesContext().getSchedulingService());
    }
}
