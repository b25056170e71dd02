package com.espertech.esperdds.publish;

/**
 * Concrete resource keys used to lookup whether an incoming type needs to be propagated or not.
 * <p>
 * The publish engine maintains a map of concrete resources to resource descriptors; entries without a descriptor are skipped.
 */
public interface PublisherConcreteResource {
}
