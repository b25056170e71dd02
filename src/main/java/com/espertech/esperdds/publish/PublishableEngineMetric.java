/*
 * Publishes one engine metric object. The body follows the new/old event layout: a count of 1, the
 * serialized object, then a count of 0 for old events. It reports one event.
 */
package com.espertech.esperdds.publish;

import com.espertech.esperdds.io.FastByteArrayStoreOutputStream;
import com.espertech.esperdds.spi.io.ObjectDeSerializer;

public class PublishableEngineMetric extends PublishableBase {
    private final Object engineMetricEvent;

    public PublishableEngineMetric(long arrivalTime, String optionalActivationId, PublisherConcreteResource concreteResource, Object engineMetricEvent) {
        super(arrivalTime, optionalActivationId, concreteResource);
        this.engineMetricEvent = engineMetricEvent;
    }

    public int write(FastByteArrayStoreOutputStream buf) {
        buf.writeShort(1);
        ObjectDeSerializer.serialize(engineMetricEvent, buf);
        buf.writeShort(0);
        return 1;
    }
}
