/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.core.context.util;

import com.espertech.esper.core.service.StatementContext;

/**
 * Context of a statement's agent instance; the stand-in keeps nothing from it.
 */
public class AgentInstanceContext {
    public AgentInstanceContext(StatementContext statementContext, EPStatementAgentInstanceHandle handle, int agentInstanceId, Object filterProxy, Object contextProperties, Object stopCallback) {
    }
}
