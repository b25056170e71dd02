/*
 * Holds one logical publisher resource together with its descriptor, its channel publisher, an
 * optional stale callback and the set of concrete resources tied to it. The concrete set starts
 * empty. It can be changed through the returned reference or replaced by the setter. The stale
 * callback stays null until it is set.
 */
package com.espertech.esperdds.publish;

import java.util.HashSet;
import java.util.Set;

public class PublisherEntryLogical {
    private final PublisherLogicalResource logicalResource;
    private final PublisherResourceDescriptor publisherResourceDesc;
    private final ChannelPublisher channelPublisher;
    private PublisherStaleCallback optionalStaleCallback;
    /**
     * Not final and returned by reference, so changes made through getConcreteResources are seen
     * by every holder of this entry until setConcreteResources assigns a different set.
     */
    private Set<PublisherConcreteResource> concreteResources;

    public PublisherEntryLogical(PublisherLogicalResource logicalResource, PublisherResourceDescriptor publisherResourceDesc, ChannelPublisher channelPublisher) {
        this.logicalResource = logicalResource;
        this.publisherResourceDesc = publisherResourceDesc;
        this.channelPublisher = channelPublisher;
        // This is a HashSet, so membership depends on the equals and hashCode of the concrete
        // resource types.
        concreteResources = new HashSet<PublisherConcreteResource>();
    }

    public PublisherLogicalResource getLogicalResource() {
        return logicalResource;
    }

    public Set<PublisherConcreteResource> getConcreteResources() {
        return concreteResources;
    }

    public PublisherResourceDescriptor getPublisherResourceDesc() {
        return publisherResourceDesc;
    }

    public PublisherStaleCallback getOptionalStaleCallback() {
        return optionalStaleCallback;
    }

    public ChannelPublisher getChannelPublisher() {
        return channelPublisher;
    }

    public void setOptionalStaleCallback(PublisherStaleCallback optionalStaleCallback) {
        this.optionalStaleCallback = optionalStaleCallback;
    }

    public void setConcreteResources(Set<PublisherConcreteResource> concreteResources) {
        this.concreteResources = concreteResources;
    }
}
