/*
 * Free-text audit log entry with a severity level, such as the INFO start message that
 * DirectoryServiceImpl writes when it is constructed.
 */
package com.espertech.esperdds.subscription;

public class MessageEntry extends AuditEntryBase {
    private MessageEntryLevel level;
    private String message;

    public MessageEntry(long time, MessageEntryLevel level, String message) {
        super(time);
        this.level = level;
        this.message = message;
    }

    public MessageEntryLevel getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }
}
