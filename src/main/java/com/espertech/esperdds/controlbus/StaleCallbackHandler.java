/*
 * Callback bound to one resource id: when stale() is called it logs the id and removes every
 * subscription on that resource through the directory service of the shared context.
 */
package com.espertech.esperdds.controlbus;

import com.espertech.esperdds.publish.PublisherStaleCallback;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StaleCallbackHandler implements PublisherStaleCallback {
    private static Log log = LogFactory.getLog(StaleCallbackHandler.class);

    private ServiceContext serviceContext;
    private int resourceId;

    public StaleCallbackHandler(ServiceContext serviceContext, int resourceId) {
        this.serviceContext = serviceContext;
        this.resourceId = resourceId;
    }

    @Override
    public void stale() {
        log.info("Handling stale indication for resource id " + resourceId);
        serviceContext.getDirectoryService().removeSubscriptionsByResource(resourceId);
    }
}
