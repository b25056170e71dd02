package com.espertech.esperdds.spi.resource;

/**
 * A resource that has a unique identifier and may ask to be iterated at once.
 */
public interface LogicalResource {
    boolean isIterateNow();

    /**
     * Returns an identifier that uniquely identifies this resource.
     *
     * @return unique identifier
     */
    String getUniqueIdentifier();
}
