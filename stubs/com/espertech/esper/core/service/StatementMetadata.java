/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.core.service;

/**
 * What kind of statement it is.
 */
public class StatementMetadata {
    /**
     * Statement kinds of the stand-in.
     */
    public enum StatementType {
        CREATE_SCHEMA, SELECT, CREATE_WINDOW, CREATE_VARIABLE, CREATE_DATAFLOW, PATTERN
    }

    private final StatementType statementType;

    public StatementMetadata(StatementType statementType) {
        this.statementType = statementType;
    }

    public StatementType getStatementType() {
        return statementType;
    }
}
