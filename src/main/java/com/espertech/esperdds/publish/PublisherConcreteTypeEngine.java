package com.espertech.esperdds.publish;

import com.espertech.esper.servicexml.EngineResourceType;

/**
 * Identifies an engine metrics publisher by metrics kind only, so all engines share one type
 * entry per kind. The type must be non-null.
 */
public class PublisherConcreteTypeEngine implements PublisherConcreteType {
    private final EngineResourceType.Enum type;

    public PublisherConcreteTypeEngine(EngineResourceType.Enum type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PublisherConcreteTypeEngine that = (PublisherConcreteTypeEngine) o;
        return type.equals(that.type);
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }
}
