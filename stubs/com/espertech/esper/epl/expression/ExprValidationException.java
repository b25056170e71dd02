/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.epl.expression;

/**
 * An expression or pattern failed validation.
 */
public class ExprValidationException extends Exception {
    public ExprValidationException(String message) {
        super(message);
    }
}
