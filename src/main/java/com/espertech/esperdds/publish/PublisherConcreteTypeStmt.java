/*
 * Immutable key pairing an engine URI with a statement name. Equality and hashing use both fields,
 * so two instances that name the same statement on the same engine match in hash-based
 * collections.
 */
package com.espertech.esperdds.publish;

public class PublisherConcreteTypeStmt implements PublisherConcreteType {
    private final String engineURI;
    private final String statementName;

    public PublisherConcreteTypeStmt(String engineURI, String statementName) {
        this.engineURI = engineURI;
        this.statementName = statementName;
    }

    public String getEngineURI() {
        return engineURI;
    }

    public String getStatementName() {
        return statementName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes instead of using instanceof keeps a statement key from ever
        // equalling a key of another class that holds the same two strings.
        if (o == null || getClass() != o.getClass()) return false;

        PublisherConcreteTypeStmt that = (PublisherConcreteTypeStmt) o;

        // Neither field is checked for null, so a key built with a null engine URI or statement
        // name throws NullPointerException here and in hashCode.
        if (!engineURI.equals(that.engineURI)) return false;
        if (!statementName.equals(that.statementName)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = engineURI.hashCode();
        result = 31 * result + statementName.hashCode();
        return result;
    }
}
