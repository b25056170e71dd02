/*
 * Declares a single stale notification that startPublished passes down to the channel publisher.
 */
package com.espertech.esperdds.publish;

public interface PublisherStaleCallback {
    public void stale();
}
