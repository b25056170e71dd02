/*
 * Identifies a variable on one engine, with optional iteration settings. It has no constructor
 * checks: every field may be null, and equals and hashCode test each field for null before using
 * it. A null iterate again means iterate now.
 */
package com.espertech.esperdds.spi.resource;

public class LogicalResourceVariable implements LogicalResource {
    private final String engineURINormalized;
    private final String variableName;
    private final LogicalResourceIterate iterate;

    public LogicalResourceVariable(String engineURINormalized, String variableName, LogicalResourceIterate iterate) {
        this.engineURINormalized = engineURINormalized;
        this.variableName = variableName;
        this.iterate = iterate;
    }

    public boolean isIterateNow() {
        // Without an iterate the answer is true; with one, its iterateNow flag decides.
        return iterate == null || iterate.isIterateNow();
    }

    public String getEngineURINormalized() {
        return engineURINormalized;
    }

    public String getVariableName() {
        return variableName;
    }

    public LogicalResourceIterate getIterate() {
        return iterate;
    }

    public String getUniqueIdentifier() {
        // A null iterate gives a null identity, as equals and hashCode accept nulls. For example,
        // "e", "v" and identity "i" give "e__v__i".
        return engineURINormalized + "__" + variableName + "__" + (iterate == null ? null : iterate.getUniquenessIdentity());
    }

    public String toString() {
        // LogicalResourceIterate declares no toString, so the iterate appears here as the default
        // class-and-hash text from Object.
        return "LogicalResourceVariable{" +
                "engineURINormalized='" + engineURINormalized + '\'' +
                ", variableName='" + variableName + '\'' +
                ", iterate=" + iterate +
                '}';
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LogicalResourceVariable that = (LogicalResourceVariable) o;

        // A null engine URI, iterate or name each match only another null, which keeps equality
        // consistent with the zero hashes used for nulls below.
        if (engineURINormalized != null ? !engineURINormalized.equals(that.engineURINormalized) : that.engineURINormalized != null)
            return false;
        if (iterate != null ? !iterate.equals(that.iterate) : that.iterate != null) return false;
        if (variableName != null ? !variableName.equals(that.variableName) : that.variableName != null) return false;

        return true;
    }

    public int hashCode() {
        // The hash uses the same fold by 31 as the other resources, starting from the engine URI,
        // then the name, then the iterate.
        int result = engineURINormalized != null ? engineURINormalized.hashCode() : 0;
        result = 31 * result + (variableName != null ? variableName.hashCode() : 0);
        result = 31 * result + (iterate != null ? iterate.hashCode() : 0);
        return result;
    }
}
