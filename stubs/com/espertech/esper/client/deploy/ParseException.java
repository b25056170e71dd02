/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.client.deploy;

/**
 * Module text that is not "module name;", "uses"/"import" lines, then statements separated by ";".
 */
public class ParseException extends Exception {
    public ParseException(String message) {
        super(message);
    }
}
