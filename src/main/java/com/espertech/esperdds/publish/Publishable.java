/*
 * Contract for items a channel publisher batches: an arrival time, a lookup key, and a body writer
 * that returns its event count.
 */
package com.espertech.esperdds.publish;

import com.espertech.esperdds.io.FastByteArrayStoreOutputStream;

public interface Publishable {
    public long getArrivalTime();

    public PublisherConcreteResource getConcreteResource();

    public int write(FastByteArrayStoreOutputStream buf);
}
