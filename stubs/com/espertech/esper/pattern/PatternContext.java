/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.pattern;

import com.espertech.esper.core.service.StatementContext;

/**
 * The statement context a pattern belongs to.
 */
public class PatternContext {
    private final StatementContext statementContext;

    public PatternContext(StatementContext statementContext) {
        this.statementContext = statementContext;
    }

    public StatementContext getStatementContext() {
        return statementContext;
    }

    /**
     * Makes pattern contexts; only the statement context is kept.
     */
    public static class Factory {
        public PatternContext createContext(StatementContext statementContext, int streamId, EvalRootFactoryNode rootNode, MatchedEventMapMeta matchedEventMapMeta, boolean allowResilient) {
            return new PatternContext(statementContext);
        }
    }
}
