/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.epl.variable;

import com.espertech.esper.client.EventType;

/**
 * A variable: name, number, class and current value.
 */
public class VariableReader {
    private final String variableName;
    private final int variableNumber;
    private final Class type;
    private volatile Object value;

    public VariableReader(String variableName, int variableNumber, Class type, Object value) {
        this.variableName = variableName;
        this.variableNumber = variableNumber;
        this.type = type;
        this.value = value;
    }

    public String getVariableName() {
        return variableName;
    }

    public int getVariableNumber() {
        return variableNumber;
    }

    public Class getType() {
        return type;
    }

    /**
     * @return null: the stand-in has no event-typed variables
     */
    public EventType getEventType() {
        return null;
    }

    public Object getValue() {
        return value;
    }

    void setValue(Object value) {
        this.value = value;
    }
}
