/*
 * Publishes a snapshot of engine counters once per interval. Each scheduled call reads the
 * evaluated and routed event counts, reschedules itself, and sends an EngineMetricEvent with
 * statement and schedule-handle counts through the channel publisher. Nothing is registered with
 * the engine, so destroy has nothing to release.
 */
package com.espertech.esperdds.publish;

import com.espertech.esper.core.service.EPRuntimeSPI;
import com.espertech.esper.core.service.EPServiceProviderSPI;
import com.espertech.esperdds.event.EngineMetricEvent;
import com.espertech.esperdds.schedule.PublishScheduleHandle;
import com.espertech.esperdds.schedule.PublishScheduleService;

public class PublisherHandlerEngineMetrics implements PublishScheduleHandle, PublisherHandler {

    private static final long PUBLISH_INTERVAL = 1000;

    private final PublisherConcreteResourceEngine concreteResource;
    private final ChannelPublisher channelPublisher;
    private final EPServiceProviderSPI engine;
    private final PublishScheduleService scheduleService;

    public PublisherHandlerEngineMetrics(PublisherConcreteResourceEngine concreteResource, ChannelPublisher channelPublisher, EPServiceProviderSPI engine, PublishScheduleService scheduleService) {
        this.concreteResource = concreteResource;
        this.channelPublisher = channelPublisher;
        this.engine = engine;
        this.scheduleService = scheduleService;

        scheduleService.add(PUBLISH_INTERVAL, this);
    }

    public void destroy() {
    }

    public int priority() {
        return 0;
    }

    public void call() {
        long evaluated = engine.getEPRuntime().getNumEventsEvaluated();
        // The routed counters exist only on the SPI runtime, so this cast requires the engine's
        // runtime to implement EPRuntimeSPI; otherwise it throws ClassCastException.
        EPRuntimeSPI epRuntimeSPI = (EPRuntimeSPI) engine.getEPRuntime();
        long routedInternal = epRuntimeSPI.getRoutedInternal();
        long routedExternal = epRuntimeSPI.getRoutedExternal();
        // Derived count of events that were neither routed internally nor externally. For example,
        // 1000 evaluated, 150 routed internally and 50 routed externally gives sendCount 800.
        long sendCount = evaluated - routedInternal - routedExternal;

        scheduleService.add(PUBLISH_INTERVAL, this);

        // The timestamp is taken once and reused for both the event and the publishable, so the
        // two carry the same time.
        long time = engine.getSchedulingService().getTime();

        EngineMetricEvent event = new EngineMetricEvent(time,
                engine.getEPAdministrator().getStatementNames().length,
                engine.getSchedulingService().getScheduleHandleCount(),
                engine.getSchedulingService().getTimeHandleCount(),
                engine.getSchedulingService().getFurthestTimeHandle(),
                sendCount, evaluated, routedInternal, routedExternal);

        channelPublisher.addPublishable(new PublishableEngineMetric(time, null, concreteResource, event));
    }
}
