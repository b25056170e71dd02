/*
 * Lookup key for a variable resource: an engine URI, a variable name and an optional iterate
 * setting. Equality and hash cover all three fields. A null iterate is allowed, matches only
 * another null, and adds 0 to the hash. The engine URI and variable name must be non-null because
 * they are dereferenced. The fields are final, which keeps the hash stable while the key sits in
 * the publisher's map.
 */
package com.espertech.esperdds.publish;

import com.espertech.esperdds.spi.resource.LogicalResourceIterate;

public class PublisherConcreteResourceVariable implements PublisherConcreteResource {
    private final String engineURI;
    private final String variableName;
    private final LogicalResourceIterate iterate;

    public PublisherConcreteResourceVariable(String engineURI, String variableName, LogicalResourceIterate iterate) {
        this.engineURI = engineURI;
        this.variableName = variableName;
        this.iterate = iterate;
    }

    public String getEngineURI() {
        return engineURI;
    }

    public String getVariableName() {
        return variableName;
    }

    public LogicalResourceIterate getIterate() {
        return iterate;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PublisherConcreteResourceVariable that = (PublisherConcreteResourceVariable) o;

        if (!engineURI.equals(that.engineURI)) return false;
        if (iterate != null ? !iterate.equals(that.iterate) : that.iterate != null) return false;
        if (!variableName.equals(that.variableName)) return false;

        return true;
    }

    public int hashCode() {
        int result = engineURI.hashCode();
        result = 31 * result + variableName.hashCode();
        result = 31 * result + (iterate != null ? iterate.hashCode() : 0);
        return result;
    }
}
