/*
 * Declares the publishing operations keyed by resource id: add, start, refresh and remove a
 * resource. It also covers whole-service initialize and destroy, manifest lookup and statistics
 * maps keyed by String.
 */
package com.espertech.esperdds.publish;

import com.espertech.esperdds.spi.resource.LogicalResourceRow;

import java.util.List;
import java.util.Map;

public interface PublisherService {
    public Map<String, PublisherStatisticRecord> getStatsTotals();
    public Map<String, List<PublisherStatisticRecord>> getStatsLast10();
    public void initialize();
    public PublisherResourceDescriptor addPublished(LogicalResourceRow logicalResourceRow, PublisherLogicalResource published, int resourceId);
    /**
     * In PublisherServiceImpl, addPublished must already have run for this id; otherwise this call
     * throws a RuntimeException.
     */
    public void startPublished(int resourceId, String optionalActivationId, PublisherStaleCallback staleCallback);
    public void removePublished(int resourceId);
    public void destroy();
    public PublisherResourceManifest[] getPhysicalManifests(LogicalResourceRow logicalResourceRow, PublisherLogicalResource logicalResource);

    /**
     * Refreshes the published resource.
     * @param resourceId resource id
     * @param activationId activation id
     */
    public void refresh(int resourceId, String activationId);
}
