/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.core.service;

import com.espertech.esper.epl.spec.StatementSpecRaw;
import com.espertech.esper.pattern.PatternContext;

import java.lang.annotation.Annotation;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Statement id and the engine services a statement (or a pattern run without one) uses.
 */
public class StatementContext {
    private final String statementId;
    private final EPServicesContext servicesContext;
    private final Lock defaultAgentInstanceLock = new ReentrantLock();

    public StatementContext(String statementId, EPServicesContext servicesContext) {
        this.statementId = statementId;
        this.servicesContext = servicesContext;
    }

    public EPServicesContext getServicesContext() {
        return servicesContext;
    }

    public PatternContext.Factory getPatternContextFactory() {
        return new PatternContext.Factory();
    }

    /**
     * @return the statement id, which stands for the statement handle
     */
    public String getEpStatementHandle() {
        return statementId;
    }

    public Lock getDefaultAgentInstanceLock() {
        return defaultAgentInstanceLock;
    }

    /**
     * Makes statement contexts; only the id and services are kept.
     */
    public static class Factory {
        public StatementContext makeContext(String statementId, String statementName, String expression, EPServicesContext servicesContext,
                                            Object optionalContextDescriptor, boolean isFireAndForget, Annotation[] annotations,
                                            Object optionalIsolatedService, boolean stateless, StatementSpecRaw statementSpecRaw) {
            return new StatementContext(statementId, servicesContext);
        }
    }
}
