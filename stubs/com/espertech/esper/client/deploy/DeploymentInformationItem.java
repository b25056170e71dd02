/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.client.deploy;

/**
 * A statement created by a deployment: its name and text.
 */
public class DeploymentInformationItem {
    private final String statementName;
    private final String expression;

    public DeploymentInformationItem(String statementName, String expression) {
        this.statementName = statementName;
        this.expression = expression;
    }

    public String getStatementName() {
        return statementName;
    }

    public String getExpression() {
        return expression;
    }
}
