/*
 * Holds a statement's name, its EPL text with and without annotations, a description and two
 * flags. It also holds the statement object model in one of two forms, serialized bytes or an
 * object graph. The constructor used decides the form and leaves the other field null, so readers
 * must test both getters to learn which form is present.
 */
package com.espertech.esperdds.util;

import com.espertech.esper.client.soda.EPStatementObjectModel;

public class StatementObjectModelVO {
    private final String statementName;
    private final String eplExpression;
    private final String eplExpressionNoAnnotation;
    private final String description;
    private final boolean isPattern;
    private final boolean isNameProvided;
    private final byte[] modelBytes;
    private final EPStatementObjectModel modelGraph;

    /**
     * Byte form: modelGraph is always null for objects built this way.
     */
    public StatementObjectModelVO(String statementName, String eplExpression, String eplExpressionNoAnnotation, String description, boolean isPattern, boolean isNameProvided, byte[] modelBytes) {
        this.statementName = statementName;
        this.eplExpression = eplExpression;
        this.eplExpressionNoAnnotation = eplExpressionNoAnnotation;
        this.description = description;
        this.isPattern = isPattern;
        this.isNameProvided = isNameProvided;
        this.modelBytes = modelBytes;
        this.modelGraph = null;
    }

    /**
     * Graph form: modelBytes is always null for objects built this way.
     */
    public StatementObjectModelVO(String statementName, String eplExpression, String eplExpressionNoAnnotation, String description, boolean isPattern, boolean isNameProvided, EPStatementObjectModel modelGraph) {
        this.statementName = statementName;
        this.eplExpression = eplExpression;
        this.eplExpressionNoAnnotation = eplExpressionNoAnnotation;
        this.description = description;
        this.isPattern = isPattern;
        this.isNameProvided = isNameProvided;
        this.modelGraph = modelGraph;
        this.modelBytes = null;
    }

    public String getStatementName() {
        return statementName;
    }

    public String getEplExpression() {
        return eplExpression;
    }

    /**
     * Returns the stored array itself, so any change a caller makes to its contents is visible
     * through this object.
     */
    public byte[] getModelBytes() {
        return modelBytes;
    }

    public EPStatementObjectModel getModelGraph() {
        return modelGraph;
    }

    public boolean isPattern() {
        return isPattern;
    }

    public boolean isNameProvided() {
        return isNameProvided;
    }

    public String getEplExpressionNoAnnotation() {
        return eplExpressionNoAnnotation;
    }

    public String getDescription() {
        return description;
    }
}
