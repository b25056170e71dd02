/*
 * Counts filter evaluations per event type name through a listener on the engine's filter service
 * and publishes the counts each interval as a FilterMetricEvent. The listener callback increments
 * a shared map under the object lock. The scheduled call swaps that map for a fresh one under the
 * same lock, reschedules itself and publishes the old map, so each interval's counts are sent
 * once. destroy detaches the listener.
 */
package com.espertech.esperdds.publish;

import com.espertech.esper.client.EventBean;
import com.espertech.esper.core.service.EPServiceProviderSPI;
import com.espertech.esper.filter.FilterHandle;
import com.espertech.esper.filter.FilterServiceListener;
import com.espertech.esper.filter.FilterServiceSPI;
import com.espertech.esper.util.AuditPath;
import com.espertech.esperdds.event.FilterMetricEvent;
import com.espertech.esperdds.schedule.PublishScheduleHandle;
import com.espertech.esperdds.schedule.PublishScheduleService;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class PublisherHandlerFilterMetrics implements PublishScheduleHandle, FilterServiceListener, PublisherHandler {
    private static final long PUBLISH_INTERVAL = 1000;

    private final PublisherConcreteResourceEngine concreteResource;
    private final ChannelPublisher channelPublisher;
    private final EPServiceProviderSPI engine;
    private final PublishScheduleService scheduleService;
    private volatile Map<String, Long> countsPerType;

    public PublisherHandlerFilterMetrics(PublisherConcreteResourceEngine concreteResource, ChannelPublisher channelPublisher, EPServiceProviderSPI engine, PublishScheduleService scheduleService) {
        this.concreteResource = concreteResource;
        this.channelPublisher = channelPublisher;
        this.engine = engine;
        this.scheduleService = scheduleService;
        countsPerType = new HashMap<String, Long>();

        // Sets the static AuditPath flag before the listener is added, a setting shared with every
        // other user of that class.
        AuditPath.isAuditEnabled = true;
        FilterServiceSPI filterService = engine.getFilterService();
        filterService.addFilterServiceListener(this);

        scheduleService.add(PUBLISH_INTERVAL, this);
    }

    /**
     * Counts by event type name only; the match collection and statement id are not used. Two
     * OrderEvent filterings and one Tick filtering in an interval give OrderEvent=2 and Tick=1.
     */
    public synchronized void filtering(EventBean eventBean, Collection<FilterHandle> matches, String statementId) {
        String typeName = eventBean.getEventType().getName();
        Long existing = countsPerType.get(typeName);
        if (existing == null) {
            countsPerType.put(typeName, 1L);
        }
        else {
            countsPerType.put(typeName, existing + 1);
        }
    }

    public void destroy() {
        FilterServiceSPI filterService = engine.getFilterService();
        filterService.removeFilterServiceListener(this);
    }

    public int priority() {
        return 0;
    }

    public void call() {
        Map<String, Long> oldMap;
        // This lock pairs with the synchronized filtering method, so no increment is lost between
        // reading the map and replacing it.
        synchronized (this) {
            oldMap = countsPerType;
            countsPerType = new HashMap<String, Long>();
        }

        scheduleService.add(PUBLISH_INTERVAL, this);

        long time = engine.getSchedulingService().getTime();

        // The event is tagged with the engine URI, and the publishable carries no activation id.
        FilterMetricEvent event = new FilterMetricEvent(engine.getURI(), oldMap);
        channelPublisher.addPublishable(new PublishableEngineMetric(time, null, concreteResource, event));
    }
}
