/*
 * Immutable key pairing an engine URI with a variable name. Equality and hashing use both fields,
 * so two instances that name the same variable on the same engine match in hash-based collections.
 */
package com.espertech.esperdds.publish;

public class PublisherConcreteTypeVariable implements PublisherConcreteType {
    private final String engineURI;
    private final String variableName;

    public PublisherConcreteTypeVariable(String engineURI, String variableName) {
        this.engineURI = engineURI;
        this.variableName = variableName;
    }

    public String getEngineURI() {
        return engineURI;
    }

    public String getVariableName() {
        return variableName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes instead of using instanceof keeps a variable key from ever
        // equalling a statement key that holds the same two strings.
        if (o == null || getClass() != o.getClass()) return false;

        PublisherConcreteTypeVariable that = (PublisherConcreteTypeVariable) o;

        // Neither field is checked for null, so a key built with a null engine URI or variable
        // name throws NullPointerException here and in hashCode.
        if (!engineURI.equals(that.engineURI)) return false;
        if (!variableName.equals(that.variableName)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = engineURI.hashCode();
        result = 31 * result + variableName.hashCode();
        return result;
    }
}
