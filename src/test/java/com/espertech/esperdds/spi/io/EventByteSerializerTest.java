/*
 * Round-trips one event through the byte serializer: a map event of an Order type with a nested
 * Inner, a negative int, a double, a boolean, a BigDecimal and a null string is rendered to bytes,
 * then read back by the type-based deserializer built from the same type's properties, and the
 * result must equal the source map.
 */
package com.espertech.esperdds.spi.io;

import com.espertech.esper.client.EPServiceProvider;
import com.espertech.esper.client.EPServiceProviderManager;
import com.espertech.esper.client.EventBean;
import com.espertech.esper.core.service.EPServiceProviderSPI;
import com.espertech.esper.event.EventTypeSPI;
import com.espertech.esperdds.io.FastByteArrayStoreInputStream;
import com.espertech.esperdds.util.EventAdapterUtil;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class EventByteSerializerTest {
    /**
     * A named engine apart from the default one, destroyed after the test so its schemas do not
     * carry over.
     */
    private final EPServiceProvider engine = EPServiceProviderManager.getProvider("EventByteSerializerTest");

    @After
    public void tearDown() {
        engine.destroy();
    }

    @Test
    public void testRenderedEventReadsBackEqual() {
        // Inner is created first because Order declares a property of that type.
        engine.getEPAdministrator().createEPL("create schema Inner (code string, qty int)", null);
        EventTypeSPI type = (EventTypeSPI) engine.getEPAdministrator().createEPL(
                "create schema Order (id string, qty int, price double, ok boolean, amount bigdecimal, note string, inner Inner)", null).getEventType();

        Map<String, Object> inner = new HashMap<String, Object>();
        inner.put("code", "X1");
        inner.put("qty", -4);
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("id", "O-1");
        values.put("qty", 25);
        values.put("price", 10.5d);
        values.put("ok", true);
        values.put("amount", new BigDecimal("12.345"));
        values.put("note", null);
        values.put("inner", inner);
        EventBean event = ((EPServiceProviderSPI) engine).getEventAdapterService().adapterForMap(values, type);

        byte[] bytes = new EventByteSerializer(type).render(event);
        Object readBack = new EventByteDeserializerTypeBased(EventAdapterUtil.getProperties(type, false)).deser(new FastByteArrayStoreInputStream(bytes));
        // This is map equality, so the nested map must come back as an equal map and the
        // BigDecimal with its scale of 3, since BigDecimal.equals compares scale.
        assertEquals(values, readBack);
    }
}
