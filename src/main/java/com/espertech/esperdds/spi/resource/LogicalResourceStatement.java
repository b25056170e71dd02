/*
 * Identifies a named statement on one engine, with optional iteration settings. The constructor
 * rejects a null engine URI or name, so the identifier, equality and hash can use those fields
 * without null checks. A null iterate is allowed and is treated as iterate now.
 */
package com.espertech.esperdds.spi.resource;

public class LogicalResourceStatement implements LogicalResource {

    private final String engineURINormalized;
    private final String statementName;
    private final LogicalResourceIterate iterate;

    public LogicalResourceStatement(String engineURINormalized, String statementName, LogicalResourceIterate iterate) {
        if (engineURINormalized == null) {
            throw new IllegalArgumentException("Engine URI is null");
        }
        if (statementName == null) {
            throw new IllegalArgumentException("Statement name is null");
        }
        this.engineURINormalized = engineURINormalized;
        this.statementName = statementName;
        this.iterate = iterate;
    }

    public boolean isIterateNow() {
        return iterate == null || iterate.isIterateNow();
    }

    public String getUniqueIdentifier() {
        // The identifier leaves out the iteration settings, so two statements that differ only in
        // iterate share an identifier but are not equal; "e" and "s" give "e__s".
        return engineURINormalized + "__" + statementName;
    }

    /**
     * Returns the same normalized URI as getEngineURINormalized.
     */
    public String getEngineURI() {
        return engineURINormalized;
    }

    public String getEngineURINormalized() {
        return engineURINormalized;
    }

    public String getStatementName() {
        return statementName;
    }

    public LogicalResourceIterate getIterate() {
        return iterate;
    }

    public String toString() {
        String text = "engineURI '" + engineURINormalized +
                "' statement '" + statementName + "'";
        // The flags and pattern are added only when iterate is set. A real-time, iterate-now
        // iterate with pattern "p" adds " real-time iterate now iterate pattern 'p'".
        if (iterate != null) {
            if (iterate.isRealtime()) {
                text += " real-time";
            }
            if (iterate.isIterateNow()) {
                text += " iterate now";
            }
            if (iterate.getIteratePattern() != null) {
                text += " iterate pattern '" + iterate.getIteratePattern() + "'";
            }
        }
        return text;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LogicalResourceStatement that = (LogicalResourceStatement) o;

        if (!engineURINormalized.equals(that.engineURINormalized)) return false;
        // A null iterate matches only another null one, which hashes as zero below.
        if (iterate != null ? !iterate.equals(that.iterate) : that.iterate != null) return false;
        if (!statementName.equals(that.statementName)) return false;

        return true;
    }

    public int hashCode() {
        int result = engineURINormalized.hashCode();
        result = 31 * result + statementName.hashCode();
        result = 31 * result + (iterate != null ? iterate.hashCode() : 0);
        return result;
    }
}
