/*
 * Extends PublisherHandler with a refresh request that carries an activation id.
 */
package com.espertech.esperdds.publish;

public interface PublisherHandlerRefreshable extends PublisherHandler {
    public void refresh(String activationId);
}
