package com.espertech.esperdds.renderer;

/**
 * A fragment event type name and the property that leads to it, used to cut recursive fragment
 * types. Equality covers both fields, either of which may be null.
 */
public class EventTypeNamePropertyPair {
    private final String eventTypeName;
    private final String propertyName;

    public EventTypeNamePropertyPair(String eventTypeName, String propertyName) {
        this.eventTypeName = eventTypeName;
        this.propertyName = propertyName;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EventTypeNamePropertyPair that = (EventTypeNamePropertyPair) o;

        if (eventTypeName != null ? !eventTypeName.equals(that.eventTypeName) : that.eventTypeName != null) return false;
        if (propertyName != null ? !propertyName.equals(that.propertyName) : that.propertyName != null) return false;

        return true;
    }

    public int hashCode() {
        int result = eventTypeName != null ? eventTypeName.hashCode() : 0;
        result = 31 * result + (propertyName != null ? propertyName.hashCode() : 0);
        return result;
    }
}
