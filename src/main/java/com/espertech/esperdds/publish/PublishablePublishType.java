/*
 * Publishes a type definition: the defined type id, followed by the definition and target XML
 * strings. write returns 0 because ChannelPublisher counts these items as manifests and gives them
 * the control-message type and inline format in the entry header.
 */
package com.espertech.esperdds.publish;

import com.espertech.esperdds.io.FastByteArrayStoreOutputStream;

public class PublishablePublishType extends PublishableBase {
    private int typeId;
    private String definitionXMLString;
    private String targetXMLString;

    public PublishablePublishType(long arrivalTime, String optionalActivationId, PublisherConcreteResource concreteResource, int typeId, String definitionXMLString, String targetXMLString) {
        super(arrivalTime, optionalActivationId, concreteResource);
        this.typeId = typeId;
        this.definitionXMLString = definitionXMLString;
        this.targetXMLString = targetXMLString;
    }

    public int write(FastByteArrayStoreOutputStream buf) {
        buf.writeInt(typeId);
        buf.writeString(definitionXMLString);
        buf.writeString(targetXMLString);
        return 0;
    }
}
