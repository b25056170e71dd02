/*
 * Immutable description of a publisher type. It groups a numeric type id, the payload format and
 * the servicexml Definition and Target objects into one value that concrete entries reference
 * through getType.
 */
package com.espertech.esperdds.publish;

import com.espertech.esper.servicexml.Definition;
import com.espertech.esper.servicexml.Target;

public class PublisherEntryType {
    private final int typeId;
    private final PublisherFormatEnum format;
    private final Definition definition;
    private final Target target;

    public PublisherEntryType(int typeId, PublisherFormatEnum format, Definition definition, Target target) {
        this.typeId = typeId;
        this.format = format;
        this.definition = definition;
        this.target = target;
    }

    public int getTypeId() {
        return typeId;
    }

    public PublisherFormatEnum getFormat() {
        return format;
    }

    public Definition getDefinition() {
        return definition;
    }

    public Target getTarget() {
        return target;
    }
}
