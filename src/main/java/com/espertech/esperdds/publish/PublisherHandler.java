package com.espertech.esperdds.publish;

/**
 * Common lifecycle contract for publisher handlers. destroy releases what the handler registered.
 */
public interface PublisherHandler {

    /**
     * Destroy any threads or resources
     */
    public void destroy();
}
