package com.espertech.esperdds.publish;

/**
 * Marker interface with no methods, implemented by each logical resource kind.
 */
public interface PublisherLogicalResource {
}
