/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.client;

/**
 * Statement text that is none of the recognised forms; carries the text.
 */
public class EPStatementSyntaxException extends EPException {
    public EPStatementSyntaxException(String message, String expression) {
        super(message + " [" + expression + "]");
    }
}
