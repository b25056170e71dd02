/*
 * Immutable pair of a destination string and a manifest that the getter names as optional.
 * PublisherServiceImpl.addPublished returns it from the channel publisher.
 */
package com.espertech.esperdds.publish;

public class PublisherResourceDescriptor {
    private final String destination;
    private final PublisherResourceManifest optionalManifest;

    public PublisherResourceDescriptor(String destination, PublisherResourceManifest optionalManifest) {
        this.destination = destination;
        this.optionalManifest = optionalManifest;
    }

    public String getDestination() {
        return destination;
    }

    public PublisherResourceManifest getOptionalManifest() {
        return optionalManifest;
    }
}
