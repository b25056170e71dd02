/*
 * Holds the settings of an on-demand query resource: the engine, the query text, a row limit, the
 * iterate options and an already prepared query. All are set once by the constructor and read
 * through getters, and the class runs nothing itself.
 */
package com.espertech.esperdds.publish;

import com.espertech.esper.client.EPOnDemandPreparedQuery;
import com.espertech.esper.core.service.EPServiceProviderSPI;
import com.espertech.esperdds.spi.resource.LogicalResourceIterate;

public class PublisherLogicalResourceOnDemandQuery implements PublisherLogicalResource {
    private EPServiceProviderSPI engine;
    private String query;
    /**
     * A plain int, so it is never null; PublisherHelper.marshalEvents, which takes an Integer
     * limit, treats any negative value as no limit.
     */
    private int maxRows;
    private LogicalResourceIterate iterate;
    private EPOnDemandPreparedQuery preparedQuery;

    public PublisherLogicalResourceOnDemandQuery(EPServiceProviderSPI engine, String query, int maxRows, LogicalResourceIterate iterate, EPOnDemandPreparedQuery preparedQuery) {
        this.engine = engine;
        this.query = query;
        this.maxRows = maxRows;
        this.iterate = iterate;
        this.preparedQuery = preparedQuery;
    }

    public EPServiceProviderSPI getEngine() {
        return engine;
    }

    public String getQuery() {
        return query;
    }

    public int getMaxRows() {
        return maxRows;
    }

    public LogicalResourceIterate getIterate() {
        return iterate;
    }

    public EPOnDemandPreparedQuery getPreparedQuery() {
        return preparedQuery;
    }
}
