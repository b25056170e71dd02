/*
 * Describes an on-demand query against one engine: the query text, a row limit and optional
 * iteration settings. It answers isIterateNow from those settings and builds its identifier from
 * the engine, query and iteration identity. Equality and hashing use all four fields.
 */
package com.espertech.esperdds.spi.resource;

public class LogicalResourceOnDemandQuery implements LogicalResource {
    private final String engineURINormalized;
    private final String query;
    private final int maxRows;
    private final LogicalResourceIterate iterate;

    public LogicalResourceOnDemandQuery(String engineURINormalized, String query, int maxRows, LogicalResourceIterate iterate) {
        this.engineURINormalized = engineURINormalized;
        this.query = query;
        this.maxRows = maxRows;
        this.iterate = iterate;
    }

    public boolean isIterateNow() {
        // A missing iterate counts as iterate now; otherwise the iterate's own flag decides.
        return iterate == null || iterate.isIterateNow();
    }

    public String getEngineURINormalized() {
        return engineURINormalized;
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

    public String getUniqueIdentifier() {
        // With engine "e", query "q" and identity "i" the result is "e__q__i". This path
        // dereferences iterate, so it needs a non-null one, and maxRows plays no part in it.
        return engineURINormalized + "__" + query + "__" + iterate.getUniquenessIdentity();
    }

    public String toString() {
        return "LogicalResourceOnDemandQuery{" +
                "engineURINormalized='" + engineURINormalized + '\'' +
                ", query='" + query + '\'' +
                ", maxRows=" + maxRows +
                ", iterate=" + iterate +
                '}';
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LogicalResourceOnDemandQuery that = (LogicalResourceOnDemandQuery) o;

        // The cheap int comparison comes first. The string and iterate fields are dereferenced
        // directly, so equals and hashCode need a non-null engine URI, query and iterate.
        if (maxRows != that.maxRows) return false;
        if (!engineURINormalized.equals(that.engineURINormalized)) return false;
        if (!iterate.equals(that.iterate)) return false;
        if (!query.equals(that.query)) return false;

        return true;
    }

    public int hashCode() {
        int result = engineURINormalized.hashCode();
        result = 31 * result + query.hashCode();
        result = 31 * result + maxRows;
        result = 31 * result + iterate.hashCode();
        return result;
    }
}
