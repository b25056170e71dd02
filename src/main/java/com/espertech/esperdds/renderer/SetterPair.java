package com.espertech.esperdds.renderer;

/**
 * Property metadata holder for a simple property.
 */
public class SetterPair
{
    private String name;
    private ByteSerializer serializer;

    /**
     * In EventByteDeserializerMeta the serializer comes from
     * ByteSerializerFactory.getDeserializer.
     */
    public SetterPair(String name, ByteSerializer output)
    {
        this.name = name;
        this.serializer = output;
    }

    public String getName() {
        return name;
    }

    public ByteSerializer getSerializer() {
        return serializer;
    }
}
