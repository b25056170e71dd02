/*
 * Carries what compilePattern produces and startPattern consumes: the statement context the
 * pattern was compiled under, the root factory node over the compiled pattern, and the pattern
 * text. All three are set once in the constructor and only read afterwards.
 */
package com.espertech.esperdds.util;

import com.espertech.esper.core.service.StatementContext;
import com.espertech.esper.pattern.EvalRootFactoryNode;

public class PatternExternalContext {

    private StatementContext statementContext;
    private EvalRootFactoryNode rootNode;
    private String pattern;

    public PatternExternalContext(StatementContext statementContext, EvalRootFactoryNode rootNode, String pattern) {
        this.statementContext = statementContext;
        this.rootNode = rootNode;
        this.pattern = pattern;
    }

    public StatementContext getStatementContext() {
        return statementContext;
    }

    public EvalRootFactoryNode getRootNode() {
        return rootNode;
    }

    public String getPattern() {
        return pattern;
    }
}
