/*
 * Batches publishable items for one channel and sends them as a single byte message through a JMS
 * sender. Items arrive through addPublishable, and call() drains them in one of two ways: the
 * schedule service fires after the channel's interval, or the optional trigger count is reached,
 * whichever comes first. Each drained item is matched to its descriptor in the shared
 * concreteResources map and encoded with a typed header, and the bytes are sent. Per-send and
 * cumulative statistics are then recorded. Adding and draining are synchronized on the same
 * publisher instance.
 */
package com.espertech.esperdds.publish;

import com.espertech.esper.collection.Pair;
import com.espertech.esperdds.client.config.BatchedService;
import com.espertech.esperdds.client.config.Channel;
import com.espertech.esperdds.io.FastByteArrayStoreOutputStream;
import com.espertech.esperdds.schedule.PublishScheduleHandle;
import com.espertech.esperdds.schedule.PublishScheduleService;
import com.espertech.esperdds.spi.io.IntArrayDeSerializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is responsible for the following tasks:
 * <ul>
 *     <li>Receive and publish data that has been pushed (or passed to this component) a publishable.</li>
 *     <li>Assign any semantic type information base on the "concreteResources" map.</li>
 *     <li>Maintains statistics.</li>
 * </ul>
 */
public class ChannelPublisher implements PublishScheduleHandle {
    private static Log log = LogFactory.getLog(ChannelPublisher.class);

    private final PublisherJMSSender publisherJMSSender;
    /**
     * Lookup from each item's concrete resource key to its descriptor. Items whose key is absent
     * are dropped when the batch is sent, not when they are added.
     */
    private final Map<PublisherConcreteResource, PublisherEntryConcrete> concreteResources;
    private final PublishScheduleService scheduleService;
    private final long publishIntervalMSec;
    /**
     * Optional size threshold from the batched service. When it is null, only the scheduled
     * interval drains the batch.
     */
    private final Integer triggerCount;

    /**
     * Sequence number of sends, incremented by call() and copied into each statistic record.
     */
    private long callCount;
    /**
     * Rolling window of at most ten per-send records, oldest first.
     */
    private List<PublisherStatisticRecord> statistics = Collections.synchronizedList(new LinkedList<PublisherStatisticRecord>());
    private PublisherStatisticRecord statisticTotal = new PublisherStatisticRecord();
    /**
     * Pending items since the last drain. call() replaces it with a fresh list rather than
     * clearing it, so the drained list is encoded while new adds go to the new list.
     */
    private List<PublishableBase> publishables;

    public ChannelPublisher(Channel channel,
                            PublisherJMSSender publisherJMSSender,
                            Map<PublisherConcreteResource, PublisherEntryConcrete> concreteResources,
                            PublishScheduleService scheduleService) {
        // The channel's service must be a BatchedService; any other service type fails this cast
        // with a ClassCastException.
        BatchedService batchedService = (BatchedService) channel.getService();
        this.publishIntervalMSec = batchedService.getIntervalMSec();
        this.triggerCount = batchedService.getCount();
        this.publisherJMSSender = publisherJMSSender;
        this.publishables = new ArrayList<PublishableBase>();
        this.concreteResources = concreteResources;
        this.scheduleService = scheduleService;

        // Registers with the schedule using the channel interval, so a timed drain is pending
        // before any item is added.
        scheduleService.add(publishIntervalMSec, this);
    }

    public String getTopicName() {
        return publisherJMSSender.getTopicName();
    }

    public void destroy() {
        // Removing the schedule entry stops the timed drain. Items still pending are not sent by
        // destroy.
        scheduleService.remove(this);
        publisherJMSSender.disconnect();
    }

    public synchronized void addPublishable(PublishableBase publishable) {
        publishables.add(publishable);
        // Example: with a trigger count of 3, the third add finds size 3 and drains immediately
        // under the same lock, so that caller pays for encoding and sending.
        if (triggerCount != null) {
            if (publishables.size() >= triggerCount) {
                call();
            }
        }
    }

    /**
     * Priority reported to the schedule service; the statement-state handles in
     * EngineStateListener report 0.
     */
    public int priority() {
        return 1;
    }

    public synchronized void call() {
        // Removing and re-adding restarts the interval. A drain caused by the trigger count
        // therefore pushes the next timed drain a full interval out.
        scheduleService.remove(this);
        scheduleService.add(publishIntervalMSec, this);

        callCount++;
        List<PublishableBase> cutoff = publishables;
        publishables = new ArrayList<PublishableBase>();

        FastByteArrayStoreOutputStream buf = new FastByteArrayStoreOutputStream();

        // compile the set of publishables along with the concrete entry
        List<Pair<PublishableBase, PublisherEntryConcrete>> pairs = new ArrayList<Pair<PublishableBase, PublisherEntryConcrete>>();
        // The first pass filters out items without a descriptor, so the count written below equals
        // the number of entries encoded.
        for (PublishableBase publishable : cutoff) {

            PublisherConcreteResource concrete = publishable.getConcreteResource();
            PublisherEntryConcrete resourceDesc = concreteResources.get(concrete);
            if (resourceDesc == null) {
                if (log.isDebugEnabled()) {
                    log.debug("No resource descriptor found for concrete resource '" + publishable.getConcreteResource() + "', skipping entry");
                }
                continue;
            }
            pairs.add(new Pair<PublishableBase, PublisherEntryConcrete>(publishable, resourceDesc));
        }

        // The message starts with an int entry count. Each entry then holds an int type id, a
        // format byte, the resource ids, the arrival time, the activation id string and the item's
        // own body. An empty batch still sends a message holding only a count of 0.
        buf.writeInt(pairs.size());
        long numEvents = 0;
        long numManifests = 0;
        for (Pair<PublishableBase, PublisherEntryConcrete> pair : pairs) {
            PublishableBase publishable = pair.getFirst();
            PublisherEntryConcrete resourceDesc = pair.getSecond();

            int typeId = resourceDesc.getType().getTypeId();
            byte format = resourceDesc.getType().getFormat().getFormatId();
            // Type publications replace the descriptor's type and format with the control-message
            // type and the inline format. They are counted as manifests rather than events.
            if (publishable instanceof PublishablePublishType) {
                typeId = PublisherTypeEnum.TYPE_CONTROL_MSG.getTypeId();
                format = PublisherFormatEnum.INLINE.getFormatId();
                numManifests++;
            }
            buf.writeInt(typeId);
            buf.writeByte(format);
            IntArrayDeSerializer.write(resourceDesc.getResourceIds(), buf);
            buf.writeLong(publishable.getArrivalTime());
            buf.writeString(publishable.getOptionalActivationId());
            // Each item's write returns how many events it encoded: type publications return 0,
            // metrics and variables 1, and statement data its new-event count.
            numEvents += publishable.write(buf);
        }
        byte[] marshalled = buf.getByteArrayFast();

        if (log.isDebugEnabled()) {
            log.debug("Sending byte message on topic '" + publisherJMSSender.getTopicName() + "' size " + marshalled.length + " bytes");
        }
        publisherJMSSender.send(marshalled);

        // Drops the oldest record once ten are held, then adds the new one.
        if (statistics.size() >= 10) {
            statistics.remove(0);
        }
        statistics.add(new PublisherStatisticRecord(callCount, System.currentTimeMillis(), marshalled.length, pairs.size(), numEvents, numManifests));
        // The cumulative record receives the same figures on every send. It is updated in place
        // and handed out directly by getStatisticTotal.
        statisticTotal.add(System.currentTimeMillis(), marshalled.length, pairs.size(), numEvents, numManifests);
    }

    public List<PublisherStatisticRecord> getStatisticsLast10() {
        // Returns the live synchronized list, not a copy, so later sends change what the caller
        // holds. Iterating it requires the caller to synchronize on the list.
        return statistics;
    }

    public PublisherStatisticRecord getStatisticTotal() {
        return statisticTotal;
    }
}
