/*
 * Declares a single stop operation for implementing classes.
 */
package com.espertech.esperdds.publish;

public interface PublisherLogicalStopable {
    public void stop();
}
