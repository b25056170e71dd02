/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.util;

import java.lang.invoke.MethodType;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

/**
 * Parsers for String, the numeric types (boxed or primitive), boolean and char.
 */
public class SimpleTypeParserFactory {
    private static final List<Class> TYPES = Arrays.<Class>asList(String.class, Character.class, Boolean.class, Integer.class, Long.class,
            Double.class, Float.class, Short.class, Byte.class, BigInteger.class, BigDecimal.class);

    /**
     * @param clazz type
     * @return a parser (numbers and booleans are trimmed first; a boolean must be "true" or "false" in any
     * case; a char is the first character), or null for any other type
     */
    public static SimpleTypeParser getParser(Class clazz) {
        // a primitive class becomes its boxed class, any other class stays as it is
        final Class type = MethodType.methodType(clazz).wrap().returnType();
        if (!TYPES.contains(type)) {
            return null;
        }
        return new SimpleTypeParser() {
            public Object parse(String text) {
                String value = text.trim();
                if (type == String.class) {
                    return text;
                } else if (type == Character.class) {
                    return text.charAt(0);
                } else if (type == Boolean.class) {
                    if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
                        throw new IllegalArgumentException("Not a boolean value: '" + text + "'");
                    }
                    return Boolean.valueOf(value);
                } else if (type == Integer.class) {
                    return Integer.valueOf(value);
                } else if (type == Long.class) {
                    return Long.valueOf(value);
                } else if (type == Double.class) {
                    return Double.valueOf(value);
                } else if (type == Float.class) {
                    return Float.valueOf(value);
                } else if (type == Short.class) {
                    return Short.valueOf(value);
                } else if (type == Byte.class) {
                    return Byte.valueOf(value);
                } else if (type == BigInteger.class) {
                    return new BigInteger(value);
                }
                return new BigDecimal(value);
            }
        };
    }
}
