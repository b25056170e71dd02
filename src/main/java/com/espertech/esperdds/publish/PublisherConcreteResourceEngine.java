/*
 * Lookup key for an engine-level resource, identified by engine URI and engine resource type.
 * Equality and hash both use these two fields, so equal keys find the same descriptor in the
 * publisher's map. Both fields must be non-null because equals and hashCode dereference them.
 */
package com.espertech.esperdds.publish;

import com.espertech.esper.servicexml.EngineResourceType;

public class PublisherConcreteResourceEngine implements PublisherConcreteResource {
    private String engineURI;
    private EngineResourceType.Enum type;

    public PublisherConcreteResourceEngine(String engineURI, EngineResourceType.Enum type) {
        this.engineURI = engineURI;
        this.type = type;
    }

    public String getEngineURI() {
        return engineURI;
    }

    public EngineResourceType.Enum getType() {
        return type;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PublisherConcreteResourceEngine that = (PublisherConcreteResourceEngine) o;

        if (!engineURI.equals(that.engineURI)) return false;
        if (!type.equals(that.type)) return false;

        return true;
    }

    public int hashCode() {
        int result = engineURI.hashCode();
        result = 31 * result + type.hashCode();
        return result;
    }
}
