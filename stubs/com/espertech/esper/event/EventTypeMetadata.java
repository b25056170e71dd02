/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.event;

/**
 * How an event type is represented and where it came from.
 */
public class EventTypeMetadata {
    /**
     * Representation of application types.
     */
    public enum ApplicationType {
        MAP, XML
    }

    /**
     * Application types are declared (by "create schema"); anonymous ones describe a statement's output.
     */
    public enum TypeClass {
        APPLICATION, ANONYMOUS
    }

    private final ApplicationType optionalApplicationType;
    private final TypeClass typeClass;

    public EventTypeMetadata(ApplicationType optionalApplicationType, TypeClass typeClass) {
        this.optionalApplicationType = optionalApplicationType;
        this.typeClass = typeClass;
    }

    public ApplicationType getOptionalApplicationType() {
        return optionalApplicationType;
    }

    public TypeClass getTypeClass() {
        return typeClass;
    }

    /**
     * @return false: the stand-in's types come from statements, not from configuration
     */
    public boolean isApplicationConfigured() {
        return false;
    }
}
