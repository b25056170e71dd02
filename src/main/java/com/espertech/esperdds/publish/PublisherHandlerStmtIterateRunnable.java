/*
 * Takes a one-off snapshot of a statement's current rows through its safe iterator and queues them
 * as one new-data publishable tagged with the optional activation ID. A destroyed statement is
 * skipped with a warning. With Esper HA enabled, the first run of an instance iterates while
 * holding the engine's event-processing read lock; later runs iterate without it. An iteration
 * that throws publishes nothing.
 */
package com.espertech.esperdds.publish;

import com.espertech.esper.client.EPStatement;
import com.espertech.esper.client.EventBean;
import com.espertech.esper.client.SafeIterator;
import com.espertech.esper.core.service.EPServiceProviderSPI;
import com.espertech.esper.schedule.SchedulingService;
import com.espertech.esperdds.spi.io.EventByteSerializer;
import com.espertech.esperdds.util.VersionDDS;

import java.util.ArrayDeque;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PublisherHandlerStmtIterateRunnable implements Runnable {
    private static Log log = LogFactory.getLog(PublisherHandlerStmtIterateRunnable.class);

    private final EPServiceProviderSPI engine;
    private final EPStatement statement;
    private final PublisherConcreteResource concreteResource;
    private final EventByteSerializer serializer;
    private final SchedulingService schedulingService;
    private final ChannelPublisher channelPublisher;
    private final String optionalActivationId;

    /**
     * True until the first run finishes iterating; it only selects the locked HA path.
     */
    private boolean isFirst = true;

    public PublisherHandlerStmtIterateRunnable(EPServiceProviderSPI engine, EPStatement statement, PublisherConcreteResource concreteResource, EventByteSerializer serializer, SchedulingService schedulingService, ChannelPublisher channelPublisher, String optionalActivationId) {
        this.engine = engine;
        this.statement = statement;
        this.concreteResource = concreteResource;
        this.serializer = serializer;
        this.schedulingService = schedulingService;
        this.channelPublisher = channelPublisher;
        this.optionalActivationId = optionalActivationId;
    }

    public void run() {
        if (log.isDebugEnabled()) {
            log.debug("Iterating engine URI " + engine.getURI() + " statement '" + statement.getName() + "'");
        }
        // Returns before any iteration, so nothing is published for a destroyed statement.
        if (statement.isDestroyed()) {
            log.warn("Statement is destroyed, statement '" + statement.getName() + "' not iterated.");
            return;
        }

        ArrayDeque<EventBean> events = null;
        boolean isEsperHA = VersionDDS.isEsperHAEnabled(engine);

        // first iteration with HA enabled holds the engine read lock while iterating
        if (isEsperHA && isFirst) {
            if (log.isDebugEnabled()) {
                log.debug("Obtaining engine read log for first HA statement iteration engine URI " + engine.getURI() + " statement '" + statement.getName() + "'");
            }
            // Acquired before the try, so the finally releases the lock only after it was actually
            // obtained.
            engine.getServicesContext().getEventProcessingRWLock().acquireReadLock();
            try {
                events = getIteratorEvents(statement);
            } finally {
                engine.getServicesContext().getEventProcessingRWLock().releaseReadLock();
            }
        } else {
            events = getIteratorEvents(statement);
        }

        // Cleared even when iteration failed, so a second run of this instance never takes the
        // lock.
        isFirst = false;
        if (log.isDebugEnabled()) {
            log.debug("Completed iterating engine URI " + engine.getURI() + " statement '" + statement.getName() + "'");
        }

        // A failed iteration publishes nothing, rather than part of the rows as the whole.
        if (events == null) {
            return;
        }
        // An empty statement yields an empty array, which is still published; only a failure
        // returns early.
        EventBean[] newData = events.toArray(new EventBean[events.size()]);
        long time = schedulingService.getTime();

        // Old data is null because a snapshot has no removed rows.
        channelPublisher.addPublishable(new PublishableStmtData(time, optionalActivationId, concreteResource, newData, null, serializer));
    }

    private ArrayDeque<EventBean> getIteratorEvents(EPStatement statement) {
        // Closed in the finally, so the iterator is released on success, on exception and on the
        // null return alike.
        SafeIterator<EventBean> safeIterator = statement.safeIterator();
        ArrayDeque<EventBean> events = new ArrayDeque<EventBean>();
        try {
            while (safeIterator.hasNext()) {
                events.add(safeIterator.next());
            }
        }
        catch (RuntimeException ex) {
            log.error("Error iterating engine URI " + engine.getURI() + " statement '" + statement.getName() + "': " + ex.getMessage(), ex);
            // Null, not an empty deque, tells run that the iteration failed and that no partial
            // rows should be published.
            return null;
        }
        finally {
            safeIterator.close();
        }
        return events;
    }
}
