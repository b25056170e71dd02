/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.event;

/**
 * A property that a manufacturer can set: its name and class.
 */
public class WriteablePropertyDescriptor {
    private final String propertyName;
    private final Class type;

    public WriteablePropertyDescriptor(String propertyName, Class type) {
        this.propertyName = propertyName;
        this.type = type;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public Class getType() {
        return type;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WriteablePropertyDescriptor)) {
            return false;
        }
        WriteablePropertyDescriptor that = (WriteablePropertyDescriptor) o;
        return propertyName.equals(that.propertyName) && type.equals(that.type);
    }

    public int hashCode() {
        return 31 * propertyName.hashCode() + type.hashCode();
    }

    public String toString() {
        return propertyName + " (" + type.getName() + ")";
    }
}
