/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.core.context.util;

import com.espertech.esper.core.service.StatementAgentInstanceFilterVersion;

import java.util.concurrent.locks.Lock;

/**
 * Handle of a statement's agent instance; the stand-in keeps nothing from it.
 */
public class EPStatementAgentInstanceHandle {
    public EPStatementAgentInstanceHandle(String statementHandle, Lock agentInstanceLock, int priority, StatementAgentInstanceFilterVersion filterVersion) {
    }
}
