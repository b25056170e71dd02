/*
 * Maps a Java type to the serializer used to write it, and maps a serializer's simple class name
 * to an instance used to read values back. Both maps are filled once in the static initializer,
 * and the shown code only reads them afterwards. Writing looks up by exact Class and falls back to
 * the shared toString serializer. Reading looks up by a serializer's simple class name instead of
 * by type.
 */
package com.espertech.esperdds.renderer;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ByteSerializerFactory {

    private static Log log = LogFactory.getLog(ByteSerializerFactory.class);
    /**
     * This single shared instance is the fallback for writing, and it is also registered under its
     * own name in the deserializer map.
     */
    private static final ByteSerializerObjectToString objectToStringSerializer = new ByteSerializerObjectToString();
    /**
     * Keyed by exact Class, with each primitive and its wrapper entered separately, so int.class
     * and Integer.class get formats without and with a presence flag.
     */
    private static Map<Class, ByteSerializer> renderers = new HashMap<Class, ByteSerializer>();
    /**
     * Keyed by serializer simple name, for example ByteSerializerIntBoxed. It holds one entry more
     * than renderers: the ObjectToString serializer, which no type maps to directly.
     */
    private static Map<String, ByteSerializer> deserializers = new HashMap<String, ByteSerializer>();

    static {
        renderers.put(Byte.class, new ByteSerializerByteBoxed());
        // Primitive class keys map to flagless serializers and wrapper keys to flagged ones, so a
        // field looked up as int.class cannot carry null.
        renderers.put(byte.class, new ByteSerializerBytePrimitive());
        renderers.put(Short.class, new ByteSerializerShortBoxed());
        renderers.put(short.class, new ByteSerializerShortPrimitive());
        renderers.put(Integer.class, new ByteSerializerIntBoxed());
        renderers.put(int.class, new ByteSerializerIntPrimitive());
        renderers.put(Long.class, new ByteSerializerLongBoxed());
        renderers.put(long.class, new ByteSerializerLongPrimitive());
        renderers.put(Double.class, new ByteSerializerDoubleBoxed());
        renderers.put(double.class, new ByteSerializerDoublePrimitive());
        renderers.put(Float.class, new ByteSerializerFloatBoxed());
        renderers.put(float.class, new ByteSerializerFloatPrimitive());
        renderers.put(Character.class, new ByteSerializerCharBoxed());
        renderers.put(char.class, new ByteSerializerCharPrimitive());
        renderers.put(String.class, new ByteSerializerString());
        renderers.put(Boolean.class, new ByteSerializerBooleanBoxed());
        renderers.put(boolean.class, new ByteSerializerBooleanPrimitive());
        renderers.put(BigInteger.class, new ByteSerializerBigInteger());
        renderers.put(BigDecimal.class, new ByteSerializerBigDecimal());
        renderers.put(Calendar.class, new ByteSerializerCalendar());
        renderers.put(Date.class, new ByteSerializerDate());

        // deserializers are keyed by serializer simple class name,
        // thus contains an overlay with additional ByteSerializerObjectToString
        deserializers.put(ByteSerializerObjectToString.class.getSimpleName(), objectToStringSerializer);
        // Each entry here is a separate instance from the one in renderers. The shown serializers
        // keep no fields, so using separate instances or sharing them behaves the same.
        deserializers.put(ByteSerializerByteBoxed.class.getSimpleName(), new ByteSerializerByteBoxed());
        deserializers.put(ByteSerializerBytePrimitive.class.getSimpleName(), new ByteSerializerBytePrimitive());
        deserializers.put(ByteSerializerShortBoxed.class.getSimpleName(), new ByteSerializerShortBoxed());
        deserializers.put(ByteSerializerShortPrimitive.class.getSimpleName(), new ByteSerializerShortPrimitive());
        deserializers.put(ByteSerializerIntBoxed.class.getSimpleName(), new ByteSerializerIntBoxed());
        deserializers.put(ByteSerializerIntPrimitive.class.getSimpleName(), new ByteSerializerIntPrimitive());
        deserializers.put(ByteSerializerLongBoxed.class.getSimpleName(), new ByteSerializerLongBoxed());
        deserializers.put(ByteSerializerLongPrimitive.class.getSimpleName(), new ByteSerializerLongPrimitive());
        deserializers.put(ByteSerializerDoubleBoxed.class.getSimpleName(), new ByteSerializerDoubleBoxed());
        deserializers.put(ByteSerializerDoublePrimitive.class.getSimpleName(), new ByteSerializerDoublePrimitive());
        deserializers.put(ByteSerializerFloatBoxed.class.getSimpleName(), new ByteSerializerFloatBoxed());
        deserializers.put(ByteSerializerFloatPrimitive.class.getSimpleName(), new ByteSerializerFloatPrimitive());
        deserializers.put(ByteSerializerCharBoxed.class.getSimpleName(), new ByteSerializerCharBoxed());
        deserializers.put(ByteSerializerCharPrimitive.class.getSimpleName(), new ByteSerializerCharPrimitive());
        deserializers.put(ByteSerializerString.class.getSimpleName(), new ByteSerializerString());
        deserializers.put(ByteSerializerBooleanBoxed.class.getSimpleName(), new ByteSerializerBooleanBoxed());
        deserializers.put(ByteSerializerBooleanPrimitive.class.getSimpleName(), new ByteSerializerBooleanPrimitive());
        deserializers.put(ByteSerializerBigInteger.class.getSimpleName(), new ByteSerializerBigInteger());
        deserializers.put(ByteSerializerBigDecimal.class.getSimpleName(), new ByteSerializerBigDecimal());
        deserializers.put(ByteSerializerCalendar.class.getSimpleName(), new ByteSerializerCalendar());
        deserializers.put(ByteSerializerDate.class.getSimpleName(), new ByteSerializerDate());
    }

    public static ByteSerializerObjectToString getObjectToStringSerializer() {
        return objectToStringSerializer;
    }

    /**
     * The lookup is by exact class. For example, GregorianCalendar.class or
     * java.sql.Timestamp.class finds no entry, because Class keys compare by identity, and gets
     * the toString fallback instead of the Calendar or Date serializer.
     */
    public static ByteSerializer getSerializer(Class propertyType) {
        if (propertyType == null) {
            // A null type yields null rather than the fallback, so callers must check the result
            // before using it.
            return null;
        }
        ByteSerializer serializer = renderers.get(propertyType);
        if (serializer != null) {
            return serializer;
        }
        // Any unregistered type, including arrays, enums and user classes, is written as text and
        // reads back as a String.
        return objectToStringSerializer;
    }

    public static ByteSerializer getDeserializer(String deserializerSimpleClass) {
        // Returns null for an unknown name. The name must match a registered serializer's
        // getSimpleName() exactly, including case.
        return deserializers.get(deserializerSimpleClass);
    }
}
