/*
 * Keeps the three values every published item carries: its arrival time, an optional activation
 * id, and the concrete resource key the publisher uses to find the item's descriptor. Subclasses
 * supply only the body encoding in write.
 */
package com.espertech.esperdds.publish;

public abstract class PublishableBase implements Publishable {

    private final long arrivalTime;
    private final String optionalActivationId;
    private final PublisherConcreteResource concreteResource;

    protected PublishableBase(long arrivalTime, String optionalActivationId, PublisherConcreteResource concreteResource) {
        this.arrivalTime = arrivalTime;
        this.optionalActivationId = optionalActivationId;
        this.concreteResource = concreteResource;
    }

    public String getOptionalActivationId() {
        return optionalActivationId;
    }

    public long getArrivalTime() {
        return arrivalTime;
    }

    public PublisherConcreteResource getConcreteResource() {
        return concreteResource;
    }
}
