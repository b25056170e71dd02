/*
 * Lookup key for a statement resource: an engine URI, a statement name and an optional iterate
 * setting. Equality and hash cover all three fields. A null iterate is allowed, matches only
 * another null, and adds 0 to the hash. The engine URI and statement name must be non-null because
 * they are dereferenced. The fields are final, which keeps the hash stable while the key sits in
 * the publisher's map.
 */
package com.espertech.esperdds.publish;

import com.espertech.esperdds.spi.resource.LogicalResourceIterate;

public class PublisherConcreteResourceStmt implements PublisherConcreteResource {
    private final String engineURI;
    private final String statementName;
    private final LogicalResourceIterate iterate;

    public PublisherConcreteResourceStmt(String engineURI, String statementName, LogicalResourceIterate iterate) {
        this.engineURI = engineURI;
        this.statementName = statementName;
        this.iterate = iterate;
    }

    public String getEngineURI() {
        return engineURI;
    }

    public String getStatementName() {
        return statementName;
    }

    public LogicalResourceIterate getIterate() {
        return iterate;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PublisherConcreteResourceStmt that = (PublisherConcreteResourceStmt) o;

        if (!engineURI.equals(that.engineURI)) return false;
        if (iterate != null ? !iterate.equals(that.iterate) : that.iterate != null) return false;
        if (!statementName.equals(that.statementName)) return false;

        return true;
    }

    public int hashCode() {
        int result = engineURI.hashCode();
        result = 31 * result + statementName.hashCode();
        result = 31 * result + (iterate != null ? iterate.hashCode() : 0);
        return result;
    }
}
