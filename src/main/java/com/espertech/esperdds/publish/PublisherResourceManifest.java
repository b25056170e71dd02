/*
 * Immutable description of one physical published type: a type id, a format, a type definition and
 * a target. getPhysicalManifests returns an array of these for a logical resource.
 */
package com.espertech.esperdds.publish;

import com.espertech.esper.servicexml.Definition;
import com.espertech.esper.servicexml.Target;

public class PublisherResourceManifest {
    /**
     * Boxed Integer, so unlike a primitive int the id may be null.
     */
    private final Integer typeId;
    private final PublisherFormatEnum format;
    private final Definition typeDefinition;
    private final Target target;

    public PublisherResourceManifest(Integer typeId, PublisherFormatEnum format, Definition typeDefinition, Target target) {
        this.typeId = typeId;
        this.format = format;
        this.typeDefinition = typeDefinition;
        this.target = target;
    }

    public Integer getTypeId() {
        return typeId;
    }

    public PublisherFormatEnum getFormat() {
        return format;
    }

    public Definition getTypeDefinition() {
        return typeDefinition;
    }

    public Target getTarget() {
        return target;
    }
}
