/*
 * Checked exception that getChannel throws when no subject space, or no channel for the chosen
 * space, fits a row.
 */
package com.espertech.esperdds.subject;

public class SubjectSpaceException extends Exception {
    public SubjectSpaceException(String message) {
        super(message);
    }
}
