/*
 * Runs a prepared on-demand query away from the caller's thread and publishes its rows. Each
 * trigger builds a new runnable and submits it to the publisher work queue. Triggers are the
 * constructor's initial refresh, a scheduled call, a refresh request and a match of the base
 * class's iterate pattern. Only a refresh passes an activation id through.
 */
package com.espertech.esperdds.publish;

import com.espertech.esper.client.EPOnDemandPreparedQuery;
import com.espertech.esper.core.service.EPServiceProviderSPI;
import com.espertech.esper.schedule.SchedulingService;
import com.espertech.esperdds.spi.io.EventByteSerializer;
import com.espertech.esperdds.spi.resource.LogicalResourceIterate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PublisherHandlerOnDemandQuery extends PublisherHandlerBase {
    private static Log log = LogFactory.getLog(PublisherHandlerOnDemandQuery.class);

    private final EPOnDemandPreparedQuery preparedQuery;
    private final EventByteSerializer serializer;
    private final String query;

    public PublisherHandlerOnDemandQuery(EPServiceProviderSPI engine, EPOnDemandPreparedQuery preparedQuery, String query, PublisherConcreteResourceOnDemandQuery concreteResource, EventByteSerializer serializer, SchedulingService schedulingService, ChannelPublisher channelPublisher, PublisherWorkQueue publisherWorkQueue, LogicalResourceIterate iterateConfig, String activationId) {
        super(concreteResource, channelPublisher, engine, schedulingService, publisherWorkQueue, iterateConfig);
        this.preparedQuery = preparedQuery;
        this.query = query;
        this.serializer = serializer;

        // The query runs at once only when an activation id is supplied and iteration is either
        // unconfigured or set to iterate now. Otherwise the first result waits for a later
        // trigger.
        if ((iterateConfig == null || iterateConfig.isIterateNow()) && activationId != null) {
            refresh(activationId);
        }
    }

    /**
     * Holds no resources of its own; the base destroy has already stopped any pattern.
     */
    public void destroyMe() {
    }

    public void call() {
        refresh(null);
    }

    public int priority() {
        return 0;
    }

    public EPOnDemandPreparedQuery getPreparedQuery() {
        return preparedQuery;
    }

    public void matches() {
        // Runs triggered by the pattern carry no activation id, the same as scheduled calls.
        performIterate(null);
    }

    public void refresh(String activationId) {
        performIterate(activationId);
    }

    private void performIterate(String optionalActivationId) {
        // A new runnable per trigger captures the collaborators at submission time, so queued
        // executions share no mutable state.
        PublisherHandlerOnDemandQueryRunnable runnable = new PublisherHandlerOnDemandQueryRunnable(
                getEngine().getURI(), preparedQuery, getConcreteResource(), serializer,
                getSchedulingService(), getChannelPublisher(), optionalActivationId, query);

        getPublisherWorkQueue().submit(runnable);
    }
}
