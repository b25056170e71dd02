/*
 * Publishes one statement output as two event arrays, new then old, each event rendered to bytes
 * by the supplied serializer. Each array is written as a short count, then an int length and the
 * rendered bytes for every event. A null array is written as a count of 0. Only new events are
 * reported back as the event count.
 */
package com.espertech.esperdds.publish;

import com.espertech.esper.client.EventBean;
import com.espertech.esperdds.io.FastByteArrayStoreOutputStream;
import com.espertech.esperdds.spi.io.EventByteSerializer;

public class PublishableStmtData extends PublishableBase {
    private final EventBean[] newData;
    private final EventBean[] oldData;
    private final EventByteSerializer serializer;

    public PublishableStmtData(long arrivalTime, String optionalActivationId, PublisherConcreteResource concreteResource, EventBean[] newData, EventBean[] oldData, EventByteSerializer serializer) {
        super(arrivalTime, optionalActivationId, concreteResource);
        this.newData = newData;
        this.oldData = oldData;
        this.serializer = serializer;
    }

    public int write(FastByteArrayStoreOutputStream buf) {
        write(newData, buf);
        write(oldData, buf);
        // Example: three new and two old events return 3; null new data returns 0.
        return newData == null ? 0 : newData.length;
    }

    private void write(EventBean[] data, FastByteArrayStoreOutputStream buf) {
        if (data == null) {
            buf.writeShort(0);
            return;
        }
        buf.writeShort(data.length);
        for (EventBean aData : data) {
            byte[] marshalled = serializer.render(aData);
            buf.writeInt(marshalled.length);
            buf.writeFast(marshalled);
        }
    }

    public EventBean[] getNewData() {
        return newData;
    }

    public EventBean[] getOldData() {
        return oldData;
    }

    public EventByteSerializer getSerializer() {
        return serializer;
    }
}
