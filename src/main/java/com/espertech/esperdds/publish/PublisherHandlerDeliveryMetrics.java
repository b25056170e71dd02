/*
 * Counts statement results per statement name, using a result listener registered with the
 * engine's metric reporting service, and publishes those counts once per interval. Each result
 * callback increments a map under the object's lock. The scheduled call swaps in an empty map
 * under the same lock, reschedules itself and sends the swapped-out counts as a
 * DeliveryMetricEvent. destroy unregisters the listener.
 */
package com.espertech.esperdds.publish;

import com.espertech.esper.client.EventBean;
import com.espertech.esper.core.service.EPServiceProviderSPI;
import com.espertech.esper.core.service.EPStatementSPI;
import com.espertech.esper.core.service.StatementResultListener;
import com.espertech.esper.epl.metric.MetricReportingServiceSPI;
import com.espertech.esper.util.AuditPath;
import com.espertech.esperdds.event.DeliveryMetricEvent;
import com.espertech.esperdds.schedule.PublishScheduleHandle;
import com.espertech.esperdds.schedule.PublishScheduleService;

import java.util.HashMap;
import java.util.Map;

public class PublisherHandlerDeliveryMetrics implements PublishScheduleHandle, StatementResultListener, PublisherHandler {
    /**
     * Delay between publishes. It is passed to the schedule service in the constructor and again
     * on every call.
     */
    private static final long PUBLISH_INTERVAL = 1000;

    private final PublisherConcreteResourceEngine concreteResource;
    private final ChannelPublisher channelPublisher;
    private final EPServiceProviderSPI engine;
    private final PublishScheduleService scheduleService;
    private volatile Map<String, Long> countsPerName;

    public PublisherHandlerDeliveryMetrics(PublisherConcreteResourceEngine concreteResource, ChannelPublisher channelPublisher, EPServiceProviderSPI engine, PublishScheduleService scheduleService) {
        this.concreteResource = concreteResource;
        this.channelPublisher = channelPublisher;
        this.engine = engine;
        this.scheduleService = scheduleService;
        countsPerName = new HashMap<String, Long>();

        // Sets a static flag on AuditPath before registering, so the setting is shared by every
        // user of that class, not only this engine.
        AuditPath.isAuditEnabled = true;
        MetricReportingServiceSPI metricsService = this.engine.getMetricReportingService();
        metricsService.addStatementResultListener(this);

        scheduleService.add(PUBLISH_INTERVAL, this);
    }

    /**
     * Synchronized with the swap in call. The first result for a name stores 1 and later ones add
     * 1, so three results from statement s1 in one interval yield s1=3.
     */
    public synchronized void update(EventBean[] newEvents, EventBean[] oldEvents, String statementName, EPStatementSPI statement, EPServiceProviderSPI epServiceProvider) {
        Long existing = countsPerName.get(statementName);
        if (existing == null) {
            countsPerName.put(statementName, 1L);
        }
        else {
            countsPerName.put(statementName, existing + 1);
        }
    }

    public void destroy() {
        MetricReportingServiceSPI metricsService = this.engine.getMetricReportingService();
        metricsService.removeStatementResultListener(this);
    }

    public int priority() {
        return 0;
    }

    public void call() {
        Map<String, Long> oldMap;
        // Swapping under the lock puts each count into exactly one published map. The old map
        // receives no further writes after the swap, so it is read outside the lock.
        synchronized (this) {
            oldMap = countsPerName;
            countsPerName = new HashMap<String, Long>();
        }

        // Each call schedules the next one, so publishing repeats for as long as the schedule
        // service keeps invoking this handle.
        scheduleService.add(PUBLISH_INTERVAL, this);

        long time = engine.getSchedulingService().getTime();

        // The event carries only the names seen during the interval, so an idle interval publishes
        // an empty map.
        DeliveryMetricEvent event = new DeliveryMetricEvent(engine.getURI(), oldMap);
        channelPublisher.addPublishable(new PublishableEngineMetric(time, null, concreteResource, event));
    }
}
