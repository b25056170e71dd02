/*
 * Routes published resources to one ChannelPublisherService per channel and keeps the bookkeeping
 * needed to find them again. Each call that receives a LogicalResourceRow asks SubjectSpaceMgmt
 * for the row's channel, then reuses or lazily creates that channel's publisher. The publisher is
 * built with the shared JMS context, type id manager, schedule service and current work queue.
 * addPublished records which publisher owns a resource id, so startPublished, refresh and
 * removePublished work only after it for the same id. Statistics are collected from every channel
 * publisher on demand.
 */
package com.espertech.esperdds.publish;

import com.espertech.esperdds.client.config.Channel;
import com.espertech.esperdds.client.config.SubjectSpace;
import com.espertech.esperdds.client.config.WorkQueue;
import com.espertech.esperdds.jms.JMSConnectionContext;
import com.espertech.esperdds.schedule.PublishScheduleService;
import com.espertech.esperdds.spi.resource.LogicalResourceRow;
import com.espertech.esperdds.subject.SubjectSpaceException;
import com.espertech.esperdds.subject.SubjectSpaceMgmt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PublisherServiceImpl implements PublisherService {

    private static Log log = LogFactory.getLog(PublisherServiceImpl.class);

    private final JMSConnectionContext jmsContext;
    private final PublishScheduleService scheduleService;
    private final SubjectSpaceMgmt subjectSpaceMgmt;
    /**
     * Keyed by channel name, it holds at most one publisher per channel and is the only source for
     * the statistics methods and for initialize.
     */
    private final Map<String, ChannelPublisherService> channelNameToPublisher;
    /**
     * Filled by addPublished and emptied entry by entry by removePublished; several resource ids
     * may point at the same channel publisher.
     */
    private final Map<Integer, ChannelPublisherService> resourceIdToPublisher;
    /**
     * A single instance shared by every channel publisher this service creates, and kept across
     * initialize().
     */
    private final ChannelTypeIdMgr channelTypeIdMgr = new ChannelTypeIdMgr();

    /**
     * Kept so that initialize() can build a replacement work queue with the same settings.
     */
    private final WorkQueue workQueueConfig;
    private PublisherWorkQueue publisherWorkQueue;

    public PublisherServiceImpl(
            JMSConnectionContext jmsContext,
            Map<String, SubjectSpace> subjectSpaces,
            List<Channel> channels,
            PublishScheduleService scheduleService,
            WorkQueue workQueueConfig)
    {
        this.jmsContext = jmsContext;
        this.scheduleService = scheduleService;
        this.workQueueConfig = workQueueConfig;
        this.subjectSpaceMgmt = new SubjectSpaceMgmt(subjectSpaces, channels);
        this.channelNameToPublisher = new HashMap<String, ChannelPublisherService>();
        this.resourceIdToPublisher = new HashMap<Integer, ChannelPublisherService>();
        publisherWorkQueue = new PublisherWorkQueue(workQueueConfig);
    }

    /**
     * Keys the result by each publisher's topic name rather than by the channel name used as the
     * map key.
     */
    public Map<String, List<PublisherStatisticRecord>> getStatsLast10() {
        Map<String, List<PublisherStatisticRecord>> map = new HashMap<String, List<PublisherStatisticRecord>>();
        for (Map.Entry<String, ChannelPublisherService> entry : channelNameToPublisher.entrySet()) {
            map.put(entry.getValue().getTopicName(), entry.getValue().getStatsLast10());
        }
        return map;
    }

    /**
     * Same walk as getStatsLast10, but it returns each publisher's running totals under its topic
     * name.
     */
    public Map<String, PublisherStatisticRecord> getStatsTotals() {
        Map<String, PublisherStatisticRecord> map = new HashMap<String, PublisherStatisticRecord>();
        for (Map.Entry<String, ChannelPublisherService> entry : channelNameToPublisher.entrySet()) {
            map.put(entry.getValue().getTopicName(), entry.getValue().getStatsTotals());
        }
        return map;
    }

    /**
     * Destroys every channel publisher, forgets the resource ids mapped to them and replaces the
     * work queue. Channel publishers created afterwards receive the new queue.
     */
    public void initialize() {
        for (ChannelPublisherService publisher : channelNameToPublisher.values()) {
            publisher.destroy();
        }
        channelNameToPublisher.clear();
        resourceIdToPublisher.clear();
        if (publisherWorkQueue != null) {
            publisherWorkQueue.destroy();
        }
        publisherWorkQueue = new PublisherWorkQueue(workQueueConfig);
    }

    public void destroy() {
        scheduleService.destroy();
        // The schedule service is stopped before the queue. The field is set to null so that
        // initialize() does not destroy the same queue again; initialize() then installs a fresh
        // queue, which is destroyed too, so no pool thread outlives the service. A later
        // initialize() replaces it.
        publisherWorkQueue.destroy();
        publisherWorkQueue = null;
        initialize();
        publisherWorkQueue.destroy();
    }

    /**
     * An unknown resource id only logs a warning, so a refresh after removePublished has no effect
     * beyond the log entry.
     */
    public void refresh(int resourceId, String activationId) {
        ChannelPublisherService channelPublisher = resourceIdToPublisher.get(resourceId);
        if (channelPublisher == null) {
            log.warn("No channel publisher for resource id " + resourceId + " found to handle refresh");
        } else {
            channelPublisher.refresh(resourceId, activationId);
        }
    }

    public PublisherResourceDescriptor addPublished(LogicalResourceRow logicalResourceRow, PublisherLogicalResource published, int resourceId) {
        Channel channel = getChannel(logicalResourceRow);
        ChannelPublisherService channelPublisher = getCreateChannelPublisher(channel);
        // The id is registered before delegating so that a later startPublished finds this
        // publisher; reusing an id replaces its earlier mapping.
        resourceIdToPublisher.put(resourceId, channelPublisher);
        return channelPublisher.addPublished(resourceId, published);
    }

    public void startPublished(int resourceId, String optionalActivationId, PublisherStaleCallback staleCallback) {
        ChannelPublisherService channelPublisher = resourceIdToPublisher.get(resourceId);
        // Unlike refresh and removePublished, a missing mapping here is an error: addPublished
        // must have run for this id first.
        if (channelPublisher == null) {
            throw new RuntimeException("Failed to locate channel publisher for resource id " + resourceId);
        }
        channelPublisher.startPublished(resourceId, optionalActivationId, staleCallback);
    }

    public void removePublished(int resourceId) {
        ChannelPublisherService channelPublisherService = resourceIdToPublisher.get(resourceId);
        if (channelPublisherService == null) {
            log.warn("Resource id " + resourceId + " has not associated channel publisher");
            return;
        }
        // The mapping is dropped before the channel publisher is told, so even if that call
        // throws, the id is no longer routed anywhere.
        resourceIdToPublisher.remove(resourceId);
        channelPublisherService.removePublished(resourceId);
    }

    /**
     * May create the channel publisher as a side effect, but it registers no resource id.
     */
    public PublisherResourceManifest[] getPhysicalManifests(LogicalResourceRow logicalResourceRow, PublisherLogicalResource publisherLogicalResource) {
        Channel channel = getChannel(logicalResourceRow);
        ChannelPublisherService channelPublisherService = getCreateChannelPublisher(channel);
        return channelPublisherService.getPhysicalManifests(publisherLogicalResource);
    }

    /**
     * Lazy get-or-create keyed by channel name; a new publisher captures whatever work queue is
     * current when it is created.
     */
    private ChannelPublisherService getCreateChannelPublisher(Channel channel) {
        ChannelPublisherService channelPublisherService = channelNameToPublisher.get(channel.getName());
        if (channelPublisherService == null) {
            channelPublisherService = new ChannelPublisherService(jmsContext, channel, channelTypeIdMgr, scheduleService, publisherWorkQueue);
            channelNameToPublisher.put(channel.getName(), channelPublisherService);
        }
        return channelPublisherService;
    }

    /**
     * Turns the checked SubjectSpaceException into a logged RuntimeException, so every caller of
     * this helper fails unchecked when mapping fails.
     */
    private Channel getChannel(LogicalResourceRow logicalResourceRow) {
        try {
            return subjectSpaceMgmt.getChannel(logicalResourceRow);
        }
        catch (SubjectSpaceException ex) {
            String message = "Error mapping subject space to channel: " + ex.getMessage();
            log.error(message, ex);
            throw new RuntimeException(message, ex);
        }
    }
}
