/*
 * Pairs a non-fragment property name with its ByteSerializer; EventByteDeserializerMeta keeps
 * these in its simple, indexed and mapped groups.
 */
package com.espertech.esperdds.renderer;

/**
 * Property metadata holder for a simple property.
 */
public class SetterPair
{
    private String name;
    private ByteSerializer serializer;

    public SetterPair(String name, ByteSerializer serializer)
    {
        this.name = name;
        this.serializer = serializer;
    }

    public String getName() {
        return name;
    }

    public ByteSerializer getSerializer() {
        return serializer;
    }
}
