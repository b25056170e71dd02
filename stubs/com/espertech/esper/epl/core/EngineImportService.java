/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.epl.core;

import com.espertech.esper.client.EPException;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

/**
 * Resolves the type names of schema properties and variables.
 */
public class EngineImportService {
    private static final Map<String, Class> BUILTIN = new HashMap<String, Class>();

    static {
        Class[] classes = {String.class, Integer.class, Long.class, Double.class, Float.class, Boolean.class,
                Short.class, Byte.class, Character.class, BigInteger.class, BigDecimal.class};
        for (Class clazz : classes) {
            BUILTIN.put(clazz.getSimpleName().toLowerCase(), clazz);
        }
        BUILTIN.put("int", Integer.class);
        BUILTIN.put("char", Character.class);
    }

    /**
     * Resolves "string", "int", "integer", "long", "double", "float", "boolean", "short", "byte", "char",
     * "character", "biginteger", "bigdecimal" (any case, to the boxed class) or a fully-qualified class
     * name; a "[]" suffix gives the array class.
     * @param typeName name
     * @return class
     * @throws EPException when the name resolves to no class
     */
    public Class resolveType(String typeName) {
        if (typeName.endsWith("[]")) {
            return Array.newInstance(resolveType(typeName.substring(0, typeName.length() - 2).trim()), 0).getClass();
        }
        Class builtin = BUILTIN.get(typeName.toLowerCase());
        if (builtin != null) {
            return builtin;
        }
        try {
            return Class.forName(typeName, false, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException ex) {
            throw new EPException("Type by name '" + typeName + "' could not be resolved", ex);
        }
    }
}
