/*
 * Result of identifying a logical resource: either the resource, its row and its publisher
 * resource, or an error message and error code. The constructor used decides which fields are set
 * and the rest stay null, so a null error code marks success.
 */
package com.espertech.esperdds.controlbus;

import com.espertech.esperdds.publish.PublisherLogicalResource;
import com.espertech.esperdds.spi.resource.LogicalResource;
import com.espertech.esperdds.spi.resource.LogicalResourceRow;

public class ResourceIdentDesc {
    private LogicalResource logicalResource;
    private LogicalResourceRow logicalResourceRow;
    private PublisherLogicalResource publisherLogicalResource;

    private String errorMessage;
    private ControlBusErrorCode errorCode;

    public ResourceIdentDesc(LogicalResource logicalResource, LogicalResourceRow logicalResourceRow, PublisherLogicalResource publisherLogicalResource) {
        this.logicalResource = logicalResource;
        this.logicalResourceRow = logicalResourceRow;
        this.publisherLogicalResource = publisherLogicalResource;
    }

    /**
     * Error form; all three resource getters return null for an object built this way.
     */
    public ResourceIdentDesc(String errorMessage, ControlBusErrorCode errorCode) {
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
    }

    public LogicalResource getLogicalResource() {
        return logicalResource;
    }

    public LogicalResourceRow getLogicalResourceRow() {
        return logicalResourceRow;
    }

    public PublisherLogicalResource getPublisherLogicalResource() {
        return publisherLogicalResource;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public ControlBusErrorCode getErrorCode() {
        return errorCode;
    }
}
