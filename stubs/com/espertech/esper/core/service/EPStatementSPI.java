/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.core.service;

import com.espertech.esper.client.EPStatement;

/**
 * Statement with its kind, text without annotations and whether its name was given.
 */
public interface EPStatementSPI extends EPStatement {
    StatementMetadata getStatementMetadata();

    String getExpressionNoAnnotations();

    /**
     * @return true when the name was passed in or given by a Name annotation, false when generated
     */
    boolean isNameProvided();
}
