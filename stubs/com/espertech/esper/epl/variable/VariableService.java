/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.epl.variable;

import com.espertech.esper.client.EPException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The variables of an engine, and the change callbacks registered per variable number.
 */
public class VariableService {
    private final Map<String, VariableReader> variables = new LinkedHashMap<String, VariableReader>();
    private final Map<Integer, List<VariableChangeCallback>> callbacks = new ConcurrentHashMap<Integer, List<VariableChangeCallback>>();
    private int nextVariableNumber;

    /**
     * @param name variable name
     * @param type class of values
     * @param value initial value, null allowed
     * @return the new variable
     * @throws EPException when the name is taken or the value is not of the type
     */
    public synchronized VariableReader createVariable(String name, Class type, Object value) {
        if (variables.containsKey(name)) {
            throw new EPException("Variable by name '" + name + "' has already been created");
        }
        checkType(name, type, value);
        VariableReader reader = new VariableReader(name, nextVariableNumber++, type, value);
        variables.put(name, reader);
        return reader;
    }

    public synchronized void removeVariable(String name) {
        VariableReader reader = variables.remove(name);
        if (reader != null) {
            callbacks.remove(reader.getVariableNumber());
        }
    }

    /**
     * @return the variable, null when unknown
     */
    public synchronized VariableReader getReader(String name) {
        return variables.get(name);
    }

    /**
     * Sets a value and then calls the variable's callbacks with the new and old value.
     * @throws EPException for an unknown variable or a value not of its type
     */
    public void setValue(String name, Object value) {
        VariableReader reader;
        Object oldValue;
        synchronized (this) {
            reader = variables.get(name);
            if (reader == null) {
                throw new EPException("Variable by name '" + name + "' has not been created");
            }
            checkType(name, reader.getType(), value);
            oldValue = reader.getValue();
            reader.setValue(value);
        }
        List<VariableChangeCallback> list = callbacks.get(reader.getVariableNumber());
        if (list != null) {
            for (VariableChangeCallback callback : list) {
                callback.update(value, oldValue);
            }
        }
    }

    public synchronized Map<String, Object> getValues() {
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        for (VariableReader reader : variables.values()) {
            values.put(reader.getVariableName(), reader.getValue());
        }
        return values;
    }

    public synchronized Map<String, Class> getTypes() {
        Map<String, Class> types = new LinkedHashMap<String, Class>();
        for (VariableReader reader : variables.values()) {
            types.put(reader.getVariableName(), reader.getType());
        }
        return types;
    }

    public synchronized void registerCallback(int variableNumber, VariableChangeCallback callback) {
        List<VariableChangeCallback> list = callbacks.get(variableNumber);
        if (list == null) {
            list = new CopyOnWriteArrayList<VariableChangeCallback>();
            callbacks.put(variableNumber, list);
        }
        list.add(callback);
    }

    public void unregisterCallback(int variableNumber, VariableChangeCallback callback) {
        List<VariableChangeCallback> list = callbacks.get(variableNumber);
        if (list != null) {
            list.remove(callback);
        }
    }

    /**
     * Reads see the latest values at all times, so there is nothing to do.
     */
    public void setLocalVersion() {
    }

    private static void checkType(String name, Class type, Object value) {
        if (value != null && !type.isInstance(value)) {
            throw new EPException("Variable '" + name + "' of type " + type.getName() + " cannot be assigned a value of type " + value.getClass().getName());
        }
    }
}
