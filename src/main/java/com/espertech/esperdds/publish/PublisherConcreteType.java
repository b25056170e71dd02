package com.espertech.esperdds.publish;

/**
 * Marker for concrete type keys.
 */
public interface PublisherConcreteType {

}
