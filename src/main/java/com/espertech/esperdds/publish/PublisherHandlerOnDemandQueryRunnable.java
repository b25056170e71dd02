/*
 * Executes one prepared on-demand query and passes the result rows to the channel publisher as
 * statement data, stamped with the scheduling service's current time. One instance is built per
 * execution and holds everything it needs, including an optional activation id that is forwarded
 * unchanged into the published data.
 */
package com.espertech.esperdds.publish;

import com.espertech.esper.client.EPOnDemandPreparedQuery;
import com.espertech.esper.client.EPOnDemandQueryResult;
import com.espertech.esper.schedule.SchedulingService;
import com.espertech.esperdds.spi.io.EventByteSerializer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PublisherHandlerOnDemandQueryRunnable implements Runnable {
    private static Log log = LogFactory.getLog(PublisherHandlerOnDemandQueryRunnable.class);

    private final String engineURI;
    private final EPOnDemandPreparedQuery preparedQuery;
    private final PublisherConcreteResource concreteResource;
    private final EventByteSerializer serializer;
    private final SchedulingService schedulingService;
    private final ChannelPublisher channelPublisher;
    private final String optionalActivationId;
    private final String query;

    public PublisherHandlerOnDemandQueryRunnable(String engineURI, EPOnDemandPreparedQuery preparedQuery, PublisherConcreteResource concreteResource, EventByteSerializer serializer, SchedulingService schedulingService, ChannelPublisher channelPublisher, String optionalActivationId, String query) {
        this.engineURI = engineURI;
        this.preparedQuery = preparedQuery;
        this.concreteResource = concreteResource;
        this.serializer = serializer;
        this.schedulingService = schedulingService;
        this.channelPublisher = channelPublisher;
        this.optionalActivationId = optionalActivationId;
        this.query = query;
    }

    public void run() {
        if (log.isDebugEnabled()) {
            log.debug("Firing prepared on-demand query " + engineURI + " query '" + query + "'");
        }

        // When execution throws, the error is logged and the method returns, so no publishable is
        // added for that run.
        EPOnDemandQueryResult result;
        try {
            result = preparedQuery.execute();
        }
        catch (RuntimeException ex) {
            log.error("Error executing on-demand query engine URI " + engineURI + " query '" + query + "': " + ex.getMessage(), ex);
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug("Completed prepared on-demand query " + engineURI + " query '" + query + "' rows " + result.getArray().length);
        }
        // The time is read after the query finishes, so the timestamp reflects completion rather
        // than submission to the work queue.
        long time = schedulingService.getTime();
        // The rows are published even when the query returned none; the fifth argument is always
        // null here.
        channelPublisher.addPublishable(new PublishableStmtData(time, optionalActivationId, concreteResource, result.getArray(), null, serializer));
    }
}
