/*
 * Message carrying a type definition and its target XML, along with the id of the type being
 * defined. getTypeId is overridden to report that defined id, so the type id passed to the base
 * cannot be read through this class.
 */
package com.espertech.esperdds.publish;

import com.espertech.esper.servicexml.Definition;

public class EventMessageManifest extends EventMessageBase {

    private int definedTypeId;
    private Definition definition;
    private String targetXML;

    public EventMessageManifest(int typeId, PublisherFormatEnum format, int[] resourceIds, long time, int definedTypeId, Definition definition, String targetXML) {
        super(typeId, format, resourceIds, time);
        this.definedTypeId = definedTypeId;
        this.definition = definition;
        this.targetXML = targetXML;
    }

    public int getTypeId() {
        return definedTypeId;
    }

    public Definition getDefinition() {
        return definition;
    }

    public String getTargetXML() {
        return targetXML;
    }
}
