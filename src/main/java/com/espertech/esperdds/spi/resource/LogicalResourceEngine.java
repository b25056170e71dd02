/*
 * Describes an engine-level resource by its normalized engine URI and resource type. It never asks
 * for immediate iteration, and two instances are equal only when both fields match.
 */
package com.espertech.esperdds.spi.resource;

import com.espertech.esper.servicexml.EngineResourceType;

public class LogicalResourceEngine implements LogicalResource {
    private String engineURINormalized;
    private EngineResourceType.Enum type;

    public LogicalResourceEngine(String engineURINormalized, EngineResourceType.Enum type) {
        this.engineURINormalized = engineURINormalized;
        this.type = type;
    }

    public boolean isIterateNow() {
        return false;
    }

    public String getEngineURINormalized() {
        return engineURINormalized;
    }

    public EngineResourceType.Enum getType() {
        return type;
    }

    public String getUniqueIdentifier() {
        // Only the type goes into the identifier, so engines with different URIs but the same type
        // share it; a type whose toString gives "X" yields "ENGINE-X".
        return "ENGINE-" + type.toString();
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LogicalResourceEngine that = (LogicalResourceEngine) o;

        // Both fields are dereferenced without checks, so equals and hashCode need a non-null URI
        // and type.
        if (!engineURINormalized.equals(that.engineURINormalized)) return false;
        if (!type.equals(that.type)) return false;

        return true;
    }

    public int hashCode() {
        int result = engineURINormalized.hashCode();
        result = 31 * result + type.hashCode();
        return result;
    }
}
