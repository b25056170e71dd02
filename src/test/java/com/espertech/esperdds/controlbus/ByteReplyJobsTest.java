/*
 * Exercises the jobs whose replies come back as raw bytes, reading each reply stream in the exact
 * order the server writes it. Every reply starts with a short that is skipped and a success flag,
 * followed by fields specific to the job. The window tests first build a keep-all window over a
 * map schema holding three rows, then decode rows with a deserializer built from a property list.
 * The stream is read sequentially, so one misread or skipped field shifts every later assertion
 * onto the wrong bytes.
 */
package com.espertech.esperdds.controlbus;

import com.espertech.esper.client.EPServiceProviderManager;
import com.espertech.esper.client.soda.EPStatementObjectModel;
import com.espertech.esper.client.soda.Expression;
import com.espertech.esper.event.EventTypeSPI;
import com.espertech.esper.servicexml.CompileEPLDocument;
import com.espertech.esper.servicexml.CompileExpressionDocument;
import com.espertech.esper.servicexml.Definition;
import com.espertech.esper.servicexml.GetStatementsSODADocument;
import com.espertech.esper.servicexml.IterateStatementDocument;
import com.espertech.esper.servicexml.OnDemandQueryDocument;
import com.espertech.esperdds.endpoint.ServerTestSupport;
import com.espertech.esperdds.io.FastByteArrayStoreInputStream;
import com.espertech.esperdds.publish.PublisherHelper;
import com.espertech.esperdds.spi.io.EventByteDeserializerTypeBased;
import com.espertech.esperdds.spi.io.ObjectDeSerializer;
import com.espertech.esperdds.util.EventAdapterUtil;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Byte replies (J14-J18) through the client, decoded with the project's io classes.
 */
public class ByteReplyJobsTest extends ServerTestSupport {

    /**
     * Used both to create the window and as the expected statement text, twice, in the SODA reply.
     */
    private static final String WINDOW = "create window W.win:keepall() as T";

    /**
     * T is created before W because the window takes its type from T. Rows e1..e3 with v 1..3 are
     * what assertRows expects.
     */
    private void createWindowWithRows() {
        createStatement("T", "create schema T (id string, v int)");
        createStatement("W", WINDOW);
        for (int i = 1; i <= 3; i++) {
            Map<String, Object> event = new HashMap<String, Object>();
            event.put("id", "e" + i);
            event.put("v", i);
            sendEvent("T", event);
        }
    }

    /**
     * Skips the leading short without checking it, then asserts the success flag, leaving the
     * stream positioned at the job's own fields.
     */
    private static FastByteArrayStoreInputStream reply(byte[] bytes, boolean ok) {
        FastByteArrayStoreInputStream buf = new FastByteArrayStoreInputStream(bytes);
        buf.readShort();
        assertEquals(ok, buf.readBoolean());
        return buf;
    }

    /**
     * Reads an int length, copies that many bytes, and deserializes them from a separate stream,
     * so the outer buffer moves past exactly one object.
     */
    private static Object readObject(FastByteArrayStoreInputStream buf) {
        byte[] bytes = new byte[buf.readInt()];
        buf.readFast(bytes);
        return ObjectDeSerializer.deserializeDirect(new FastByteArrayStoreInputStream(bytes));
    }

    /**
     * Requires the exact row count and insertion order: for count 2, rows[0] must be id e1 with v
     * 1 and rows[1] must be id e2 with v 2.
     */
    private static void assertRows(Object[] rows, int count) {
        assertEquals(count, rows.length);
        for (int i = 0; i < count; i++) {
            assertEquals("e" + (i + 1), ((Map) rows[i]).get("id"));
            assertEquals(i + 1, ((Map) rows[i]).get("v"));
        }
    }

    @Test
    public void testIterate() {
        createWindowWithRows();
        IterateStatementDocument request = IterateStatementDocument.Factory.newInstance();
        request.addNewIterateStatement().setName("W");
        // Rows are read straight after the flag, so this reply carries no type definition of its
        // own.
        FastByteArrayStoreInputStream buf = reply(client.iterate(request), true);
        // The deserializer's property list comes from the window's event type in the local engine,
        // not from the reply.
        EventTypeSPI type = (EventTypeSPI) EPServiceProviderManager.getDefaultProvider().getEPAdministrator().getStatement("W").getEventType();
        assertRows(PublisherHelper.unmarshalIterator(buf, new EventByteDeserializerTypeBased(EventAdapterUtil.getProperties(type, false))), 3);
    }

    @Test
    public void testIterateUnknownStatement() {
        IterateStatementDocument request = IterateStatementDocument.Factory.newInstance();
        request.addNewIterateStatement().setName("X");
        // A failed reply carries a message and then an error code, in that order.
        FastByteArrayStoreInputStream buf = reply(client.iterate(request), false);
        assertTrue(buf.readString().startsWith("Statement by name 'X' cannot be found"));
        assertEquals("STATEMENT_NOT_FOUND", buf.readString());
    }

    @Test
    public void testOnDemandQuery() throws Exception {
        createWindowWithRows();
        OnDemandQueryDocument request = OnDemandQueryDocument.Factory.newInstance();
        request.addNewOnDemandQuery().setEpl("select * from W");
        // The window holds three rows, so maxRows 2 makes assertRows check that only the first two
        // arrive.
        request.getOnDemandQuery().setMaxRows(2);
        FastByteArrayStoreInputStream buf = reply(client.onDemandQuery(request), true);
        // Unlike iterate, this reply puts a definition string first, and its property array drives
        // the row deserializer.
        Definition definition = Definition.Factory.parse(buf.readString());
        assertEquals("id", definition.getPropertyArray(0).getName());
        assertEquals("v", definition.getPropertyArray(1).getName());
        assertRows(PublisherHelper.unmarshalIterator(buf, new EventByteDeserializerTypeBased(definition.getPropertyArray())), 2);
    }

    @Test
    public void testGetStatementsSODA() {
        createWindowWithRows();
        GetStatementsSODADocument request = GetStatementsSODADocument.Factory.newInstance();
        // Only W matches the filter, so T is left out of the counts below.
        request.addNewGetStatementsSODA().setFilterExpr("name == 'W'");
        FastByteArrayStoreInputStream buf = reply(client.getStatementsSODA(request), true);
        // The field order read here (counts, names, text twice, a null string, two flags, then a
        // serialized object model) is the layout this test pins.
        assertEquals(1, buf.readInt());
        assertEquals("W", buf.readString());
        assertEquals(1, buf.readInt());
        assertEquals("W", buf.readString());
        assertEquals(WINDOW, buf.readString());
        assertEquals(WINDOW, buf.readString());
        // A string written as null reads back as null.
        assertNull(buf.readString());
        assertFalse(buf.readBoolean());
        assertTrue(buf.readBoolean());
        assertTrue(readObject(buf) instanceof EPStatementObjectModel);
    }

    @Test
    public void testCompileEPL() {
        CompileEPLDocument request = CompileEPLDocument.Factory.newInstance();
        request.addNewCompileEPL().setEpl("select * from T");
        // On success the first string is null; the second request shows that this same slot
        // carries the error message.
        FastByteArrayStoreInputStream buf = reply(client.compileEPL(request), true);
        assertNull(buf.readString());
        assertEquals(0, buf.readInt());
        assertEquals(0, buf.readInt());
        assertNull(buf.readString());
        assertEquals("select * from T", buf.readString());
        assertNull(buf.readString());
        assertNull(buf.readString());
        assertFalse(buf.readBoolean());
        assertFalse(buf.readBoolean());
        assertTrue(readObject(buf) instanceof EPStatementObjectModel);

        // A misspelled keyword still gives a true flag; the failure shows only as a first string
        // that ends with the bracketed EPL.
        request.getCompileEPL().setEpl("selectt * from T");
        buf = reply(client.compileEPL(request), true);
        assertTrue(buf.readString().endsWith("[selectt * from T]"));
    }

    @Test
    public void testCompileExpression() {
        CompileExpressionDocument request = CompileExpressionDocument.Factory.newInstance();
        request.addNewCompileExpression().setExpression("v > 1");
        // The same layout as compileEPL: a null first string on success, then two ints, then a
        // serialized Expression.
        FastByteArrayStoreInputStream buf = reply(client.compileExpression(request), true);
        assertNull(buf.readString());
        assertEquals(0, buf.readInt());
        assertEquals(0, buf.readInt());
        assertTrue(readObject(buf) instanceof Expression);

        // An incomplete expression also keeps the flag true and fills the first string with a
        // non-empty message.
        request.getCompileExpression().setExpression("v >");
        buf = reply(client.compileExpression(request), true);
        assertTrue(buf.readString().length() > 0);
    }
}
