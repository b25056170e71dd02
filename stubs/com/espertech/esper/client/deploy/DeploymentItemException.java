/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.client.deploy;

/**
 * One module statement that failed: its text, line number in the module and cause.
 */
public class DeploymentItemException extends DeploymentException {
    private final String expression;
    private final RuntimeException inner;
    private final int lineNumber;

    public DeploymentItemException(String message, String expression, RuntimeException inner, int lineNumber) {
        super(message, inner);
        this.expression = expression;
        this.inner = inner;
        this.lineNumber = lineNumber;
    }

    public String getExpression() {
        return expression;
    }

    public RuntimeException getInner() {
        return inner;
    }

    public int getLineNumber() {
        return lineNumber;
    }
}
