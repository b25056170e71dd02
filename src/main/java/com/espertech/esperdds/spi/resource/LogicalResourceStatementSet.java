package com.espertech.esperdds.spi.resource;

/**
 * Statement set resource: all statements of an engine that match a filter expression, or all
 * statements when the filter is null. It never asks for immediate iteration. Equality covers both
 * fields, and the filter may be null.
 */
public class LogicalResourceStatementSet implements LogicalResource {
    private final String engineURINormalized;
    private final String filterExpression;

    public LogicalResourceStatementSet(String engineURINormalized, String filterExpression) {
        this.engineURINormalized = engineURINormalized;
        this.filterExpression = filterExpression;
    }

    public boolean isIterateNow() {
        return false;
    }

    public String getEngineURINormalized() {
        return engineURINormalized;
    }

    public String getFilterExpression() {
        return filterExpression;
    }

    /**
     * For example, "e" and filter "name = 'a'" give "e__name = 'a'".
     */
    public String getUniqueIdentifier() {
        return engineURINormalized + "__" + filterExpression;
    }

    public String toString() {
        return "engineURI '" + engineURINormalized + "' statement set '" + filterExpression + "'";
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LogicalResourceStatementSet that = (LogicalResourceStatementSet) o;

        if (engineURINormalized != null ? !engineURINormalized.equals(that.engineURINormalized) : that.engineURINormalized != null)
            return false;
        if (filterExpression != null ? !filterExpression.equals(that.filterExpression) : that.filterExpression != null)
            return false;

        return true;
    }

    public int hashCode() {
        int result = engineURINormalized != null ? engineURINormalized.hashCode() : 0;
        result = 31 * result + (filterExpression != null ? filterExpression.hashCode() : 0);
        return result;
    }
}
