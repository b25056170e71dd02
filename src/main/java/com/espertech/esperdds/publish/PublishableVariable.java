/*
 * Publishes one variable value using the same body layout as an engine metric: a count of 1, the
 * serialized value, then a count of 0 for old events. It reports an event count of 1.
 */
package com.espertech.esperdds.publish;

import com.espertech.esperdds.io.FastByteArrayStoreOutputStream;
import com.espertech.esperdds.spi.io.ObjectDeSerializer;

public class PublishableVariable extends PublishableBase {
    private final Object variableValue;

    public PublishableVariable(long arrivalTime, String optionalActivationId, PublisherConcreteResource concreteResource, Object variableValue) {
        super(arrivalTime, optionalActivationId, concreteResource);
        this.variableValue = variableValue;
    }

    public int write(FastByteArrayStoreOutputStream buf) {
        buf.writeShort(1);
        ObjectDeSerializer.serialize(variableValue, buf);
        buf.writeShort(0);
        return 1;
    }
}
