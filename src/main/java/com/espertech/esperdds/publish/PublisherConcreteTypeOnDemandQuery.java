/*
 * Type key for an on-demand query, identified by engine URI and query text. Equality and hash use
 * both fields, the hash being 31 times the URI hash plus the query hash. Neither field may be null
 * because both are dereferenced.
 */
package com.espertech.esperdds.publish;

public class PublisherConcreteTypeOnDemandQuery implements PublisherConcreteType {
    private final String engineURI;
    private final String query;

    public PublisherConcreteTypeOnDemandQuery(String engineURI, String query) {
        this.engineURI = engineURI;
        this.query = query;
    }

    public String getEngineURI() {
        return engineURI;
    }

    public String getQuery() {
        return query;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PublisherConcreteTypeOnDemandQuery that = (PublisherConcreteTypeOnDemandQuery) o;

        if (!engineURI.equals(that.engineURI)) return false;
        if (!query.equals(that.query)) return false;

        return true;
    }

    public int hashCode() {
        int result = engineURI.hashCode();
        result = 31 * result + query.hashCode();
        return result;
    }
}
