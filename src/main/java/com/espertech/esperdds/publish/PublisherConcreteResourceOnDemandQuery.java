/*
 * Lookup key for an on-demand query resource, made of the engine URI, the query text, a row limit
 * and an iterate setting. Keys are equal only when all four fields match, so the same query text
 * with a different row limit maps to a different descriptor. The fields are final, which keeps the
 * hash stable while the key sits in a map. equals and hashCode dereference engineURI, query and
 * iterate, so none of these may be null.
 */
package com.espertech.esperdds.publish;

import com.espertech.esperdds.spi.resource.LogicalResourceIterate;

public class PublisherConcreteResourceOnDemandQuery implements PublisherConcreteResource {
    private final String engineURI;
    private final String query;
    private final int maxRows;
    private final LogicalResourceIterate iterate;

    public PublisherConcreteResourceOnDemandQuery(String engineURI, String query, int maxRows, LogicalResourceIterate iterate) {
        this.engineURI = engineURI;
        this.query = query;
        this.maxRows = maxRows;
        this.iterate = iterate;
    }

    public String getEngineURI() {
        return engineURI;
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

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PublisherConcreteResourceOnDemandQuery that = (PublisherConcreteResourceOnDemandQuery) o;

        if (maxRows != that.maxRows) return false;
        if (!engineURI.equals(that.engineURI)) return false;
        if (!iterate.equals(that.iterate)) return false;
        if (!query.equals(that.query)) return false;

        return true;
    }

    public int hashCode() {
        int result = engineURI.hashCode();
        result = 31 * result + query.hashCode();
        result = 31 * result + maxRows;
        result = 31 * result + iterate.hashCode();
        return result;
    }
}
