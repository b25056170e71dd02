/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.client;

/**
 * Statement text that is none of the recognised forms; carries the text.
 */
public class EPStatementSyntaxException extends EPException {
    private final String expression;

    public EPStatementSyntaxException(String message, String expression) {
        super(message + " [" + expression + "]");
        this.expression = expression;
    }

    public String getExpression() {
        return expression;
    }
}
