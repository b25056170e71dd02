/*
 * Holds fixed iteration settings: a real-time flag, an iterate-now flag, an optional pattern and a
 * uniqueness identity. Statement, variable and on-demand query resources carry these settings and
 * read the flag in their own isIterateNow.
 */
package com.espertech.esperdds.spi.resource;

public class LogicalResourceIterate {
    private final boolean realtime;
    private final boolean iterateNow;
    private final String iteratePattern;
    private final String uniquenessIdentity;

    public LogicalResourceIterate(boolean realtime, boolean iterateNow, String iteratePattern, String uniquenessIdentity) {
        this.realtime = realtime;
        this.iterateNow = iterateNow;
        this.iteratePattern = iteratePattern;
        this.uniquenessIdentity = uniquenessIdentity;
    }

    public boolean isRealtime() {
        return realtime;
    }

    public boolean isIterateNow() {
        return iterateNow;
    }

    public String getIteratePattern() {
        return iteratePattern;
    }

    public String getUniquenessIdentity() {
        return uniquenessIdentity;
    }

    /**
     * The realtime flag takes no part in equality, so two instances that differ only in that flag
     * are equal and hash alike.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LogicalResourceIterate that = (LogicalResourceIterate) o;

        if (iterateNow != that.iterateNow) return false;
        // A null pattern or identity matches only another null, which agrees with the zero hash
        // used for nulls below.
        if (iteratePattern != null ? !iteratePattern.equals(that.iteratePattern) : that.iteratePattern != null)
            return false;
        if (uniquenessIdentity != null ? !uniquenessIdentity.equals(that.uniquenessIdentity) : that.uniquenessIdentity != null)
            return false;

        return true;
    }

    public int hashCode() {
        // The hash starts at 1 or 0 from the flag and then folds in each nullable string with the
        // usual multiplier of 31.
        int result = (iterateNow ? 1 : 0);
        result = 31 * result + (iteratePattern != null ? iteratePattern.hashCode() : 0);
        result = 31 * result + (uniquenessIdentity != null ? uniquenessIdentity.hashCode() : 0);
        return result;
    }
}
