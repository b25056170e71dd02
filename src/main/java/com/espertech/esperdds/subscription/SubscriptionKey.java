/*
 * Value key pairing a session id with a resource id, with equals and hashCode both based on those
 * two fields so it can be used in hash-based collections.
 */
package com.espertech.esperdds.subscription;

public class SubscriptionKey {

    private final String sessionId;
    private final int resourceId;

    public SubscriptionKey(String sessionId, int resourceId) {
        this.sessionId = sessionId;
        this.resourceId = resourceId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getResourceId() {
        return resourceId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SubscriptionKey that = (SubscriptionKey) o;

        if (resourceId != that.resourceId) return false;
        // Both equals and hashCode call methods on sessionId, so every key needs a non-null
        // session id.
        if (!sessionId.equals(that.sessionId)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = sessionId.hashCode();
        result = 31 * result + resourceId;
        return result;
    }
}
