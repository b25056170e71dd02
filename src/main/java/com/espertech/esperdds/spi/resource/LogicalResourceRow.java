/*
 * Carries an engine URI and one kind of resource: engine, statement, statement set, on-demand
 * query or variable. Each typed constructor sets the URI and exactly one resource field. The
 * no-argument constructor and the setters let callers fill the fields in any order, and nothing
 * then stops several resource fields from being set. Readers tell the kind apart by which getter
 * returns non-null, and toString describes every field that is set.
 */
package com.espertech.esperdds.spi.resource;

public class LogicalResourceRow {
    private String engineURI;
    private LogicalResourceEngine engine;
    private LogicalResourceStatement statement;
    private LogicalResourceStatementSet statementSet;
    private LogicalResourceOnDemandQuery onDemandQuery;
    private LogicalResourceVariable variable;

    public LogicalResourceRow(String engineURI, LogicalResourceVariable variable) {
        this.engineURI = engineURI;
        this.variable = variable;
    }

    public LogicalResourceRow(String engineURI, LogicalResourceEngine engine) {
        this.engineURI = engineURI;
        this.engine = engine;
    }

    public LogicalResourceRow(String engineURI, LogicalResourceStatement statement) {
        this.engineURI = engineURI;
        this.statement = statement;
    }

    public LogicalResourceRow(String engineURI, LogicalResourceStatementSet statementSet) {
        this.engineURI = engineURI;
        this.statementSet = statementSet;
    }

    public LogicalResourceRow(String engineURI, LogicalResourceOnDemandQuery onDemandQuery) {
        this.engineURI = engineURI;
        this.onDemandQuery = onDemandQuery;
    }

    /**
     * Every field stays null until the setters run; toString on such a row prints "URI 'null'".
     */
    public LogicalResourceRow() {
    }

    public void setEngineURI(String engineURI) {
        this.engineURI = engineURI;
    }

    public void setEngine(LogicalResourceEngine engine) {
        this.engine = engine;
    }

    public void setStatement(LogicalResourceStatement statement) {
        this.statement = statement;
    }

    public void setStatementSet(LogicalResourceStatementSet statementSet) {
        this.statementSet = statementSet;
    }

    public String getEngineURI() {
        return engineURI;
    }

    public LogicalResourceEngine getEngine() {
        return engine;
    }

    public LogicalResourceStatement getStatement() {
        return statement;
    }

    public LogicalResourceStatementSet getStatementSet() {
        return statementSet;
    }

    public LogicalResourceOnDemandQuery getOnDemandQuery() {
        return onDemandQuery;
    }

    public void setOnDemandQuery(LogicalResourceOnDemandQuery onDemandQuery) {
        this.onDemandQuery = onDemandQuery;
    }

    public void setVariable(LogicalResourceVariable variable) {
        this.variable = variable;
    }

    public LogicalResourceVariable getVariable() {
        return variable;
    }

    /**
     * The text grows by one phrase for each non-null field, in a fixed order. A row built from
     * statement "s" on URI "u" prints "URI 'u' statement 's'".
     */
    public String toString() {
        String start = "URI '" + engineURI + "'";
        if (engine != null) {
            start += " engine resource '" + engine.getType() + "'";
        }
        if (statement != null) {
            start += " statement '" + statement.getStatementName() + "'";
        }
        if (statementSet != null) {
            // A statement set is described by the value of its getFilterExpression, not by a name.
            start += " statement set '" + statementSet.getFilterExpression() + "'";
        }
        if (onDemandQuery != null) {
            // An on-demand query prints only its query text, not the engine URI it holds.
            start += " on-demand query '" + onDemandQuery.getQuery() + "'";
        }
        if (variable != null) {
            start += " variable '" + variable.getVariableName() + "'";
        }
        return start;
    }
}
