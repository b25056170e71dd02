/*
 * Drives the statement-side control-bus jobs and compares their replies as flattened strings and
 * lists, so a whole expected result fits in one assertion. The create, transition, statements and
 * variables helpers build a request, leave unset any field passed as null, and return the part of
 * the response the tests compare. The tests set up state either through the base class's
 * createStatement and sendEvent or through the client jobs themselves. Failures are checked
 * through the Status code, with the last test confirming that they leave the server answering and
 * the engine unchanged.
 */
package com.espertech.esperdds.controlbus;

import com.espertech.esper.client.EPServiceProvider;
import com.espertech.esper.client.EPServiceProviderManager;
import com.espertech.esper.servicexml.CreateStatementDocument;
import com.espertech.esper.servicexml.CreateStatementResponse;
import com.espertech.esper.servicexml.CreateStatementResult;
import com.espertech.esper.servicexml.EventTypeDetail;
import com.espertech.esper.servicexml.GetEngineURIListDocument;
import com.espertech.esper.servicexml.GetEventTypeDetailDocument;
import com.espertech.esper.servicexml.GetNamedWindowsDocument;
import com.espertech.esper.servicexml.GetResourceMetadataDocument;
import com.espertech.esper.servicexml.GetStatementDetailDocument;
import com.espertech.esper.servicexml.GetStatementsDocument;
import com.espertech.esper.servicexml.GetVariablesDocument;
import com.espertech.esper.servicexml.Manifest;
import com.espertech.esper.servicexml.NamedWindow;
import com.espertech.esper.servicexml.Property;
import com.espertech.esper.servicexml.SetVariablesDocument;
import com.espertech.esper.servicexml.Statement;
import com.espertech.esper.servicexml.StatementDetail;
import com.espertech.esper.servicexml.Status;
import com.espertech.esper.servicexml.TransitionStatementDocument;
import com.espertech.esper.servicexml.TransitionStatementResponse;
import com.espertech.esper.servicexml.Variable;
import com.espertech.esper.servicexml.VariableValue;
import com.espertech.esperdds.endpoint.ServerTestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Engine, statement, event type, named window, variable and resource metadata jobs through the client.
 */
public class StatementJobsTest extends ServerTestSupport {

    /**
     * "B" and "a" are allocated so that the expected order a, B, default shows case-insensitive
     * sorting; a case-sensitive sort would put B first.
     */
    @Test
    public void testEngineURIsSortedIgnoringCase() {
        EPServiceProvider b = EPServiceProviderManager.getProvider("B");
        EPServiceProvider a = EPServiceProviderManager.getProvider("a");
        try {
            GetEngineURIListDocument request = GetEngineURIListDocument.Factory.newInstance();
            request.addNewGetEngineURIList();
            assertEquals(Arrays.asList("a", "B", "default"),
                    Arrays.asList(client.getEngineURIList(request).getGetEngineURIListResponse().getResult().getEngineUriArray()));
        } finally {
            a.destroy();
            b.destroy();
        }
    }

    @Test
    public void testCreateStatement() {
        // A named statement with a description returns that name and no message.
        CreateStatementResult epl = create(null, "S1", "quotes", "create schema Quote (symbol string, price double)", false).getResult();
        assertEquals("S1", epl.getName());
        assertFalse(epl.isSetMessage());
        // A pattern with no name gets a generated, non-empty name. Its missing description prints
        // as "null" in the statements string.
        CreateStatementResult pattern = create(null, null, null, "every timer:interval(10 sec)", true).getResult();
        assertTrue(pattern.getName().length() > 0);
        // Statements are listed in creation order.
        assertEquals(Arrays.asList("S1:CREATE_SCHEMA:STARTED:quotes", pattern.getName() + ":PATTERN:STARTED:null"), statements(null));
    }

    @Test
    public void testTransitionStatement() {
        createStatement("S1", "create schema Quote (symbol string)");
        // A lower-case state is accepted; the transition result echoes "stopped" as sent, while
        // the listing shows STOPPED.
        assertEquals("stopped", transition("S1", "stopped").getResult().getState());
        assertEquals(Arrays.asList("S1:CREATE_SCHEMA:STOPPED:null"), statements(null));
        transition("S1", "STARTED");
        assertEquals(Arrays.asList("S1:CREATE_SCHEMA:STARTED:null"), statements(null));
        // Starting a statement that is already started fails with STATEMENT_INVALID_TRANSITION.
        assertFailed("STATEMENT_INVALID_TRANSITION", transition("S1", "STARTED").getStatus());
        // DESTROYED removes the statement, so the listing becomes empty.
        transition("S1", "DESTROYED");
        assertEquals(Collections.emptyList(), statements(null));
    }

    @Test
    public void testGetStatementsFiltered() {
        createStatement("S1", "create schema Quote (symbol string)");
        createStatement("S2", "select * from Quote");
        transition("S2", "STOPPED");
        assertEquals(Arrays.asList("S1:CREATE_SCHEMA:STARTED:null", "S2:SELECT:STOPPED:null"), statements(null));
        // A filter over statement properties keeps only the matching statement.
        assertEquals(Arrays.asList("S1:CREATE_SCHEMA:STARTED:null"), statements("name == 'S1'"));
        // The state property is compared through its toString value.
        assertEquals(Arrays.asList("S2:SELECT:STOPPED:null"), statements("state.toString() == 'STOPPED'"));
        // The bare word SELECT returns only S2, the one statement of type SELECT.
        assertEquals(Arrays.asList("S2:SELECT:STOPPED:null"), statements("SELECT"));
    }

    @Test
    public void testGetStatementDetail() {
        // The description "quotes" comes from the @Description annotation, and pattern is false
        // for EPL.
        createStatement("S1", "@Description('quotes') create schema Quote (symbol string, price double)");
        createStatement("S2", "select * from Quote");
        GetStatementDetailDocument request = GetStatementDetailDocument.Factory.newInstance();
        request.addNewGetStatementDetail().setName("S1");
        StatementDetail detail = client.getStatementDetail(request).getGetStatementDetailResponse().getResult().getStatementDetail();
        assertEquals("S1 CREATE_SCHEMA STARTED quotes false", detail.getName() + " " + detail.getType() + " "
                + detail.getState() + " " + detail.getDescription() + " " + detail.getPattern());
        request.getGetStatementDetail().setName("S2");
        detail = client.getStatementDetail(request).getGetStatementDetailResponse().getResult().getStatementDetail();
        assertEquals("select * from Quote", detail.getExpression());
        // The definition of S2 lists the properties in schema order.
        assertEquals(Arrays.asList("symbol", "price"), names(detail.getDefinition().getPropertyArray()));
    }

    @Test
    public void testGetEventTypeDetail() {
        createStatement("S1", "create schema Quote (symbol string, price double)");
        createStatement("S2", "select * from Quote");
        createStatement("S3", "create schema Other (x int)");
        GetEventTypeDetailDocument request = GetEventTypeDetailDocument.Factory.newInstance();
        // With no type names set, all types come back; containsAll is used because the list may
        // hold types beyond Quote and Other.
        request.addNewGetEventTypeDetail().setDisplayWriteCopy(false);
        List<String> all = new ArrayList<String>();
        for (EventTypeDetail type : client.getEventTypeDetail(request).getGetEventTypeDetailResponse().getResult().getEventTypes().getEventTypeDetailArray()) {
            all.add(type.getName());
        }
        assertTrue(all.toString(), all.containsAll(Arrays.asList("Quote", "Other")));

        // Naming Quote narrows the reply to one type. displayWriteCopy true is what fills in the
        // writable and copyable settings checked below.
        request.getGetEventTypeDetail().addNewTypeNames().addTypeName("Quote");
        request.getGetEventTypeDetail().setDisplayWriteCopy(true);
        EventTypeDetail[] types = client.getEventTypeDetail(request).getGetEventTypeDetailResponse().getResult().getEventTypes().getEventTypeDetailArray();
        assertEquals(1, types.length);
        assertEquals(Arrays.asList("symbol", "price"), names(types[0].getDefinition().getPropertyArray()));
        // Only the statements that use Quote (S1 and S2) refer to it, not S3.
        assertEquals(Arrays.asList("S1", "S2"), Arrays.asList(types[0].getReferredByStmtList().getReferredByStmtArray()));
        assertTrue(types[0].isSetWritable() && types[0].isSetCopyable());
    }

    @Test
    public void testGetNamedWindows() {
        createStatement("S1", "create schema Quote (symbol string, price double)");
        createStatement("W1", "create window Quotes.win:keepall() as Quote");
        // Two events sent into Quote give the window a count of 2.
        sendEvent("Quote", Collections.<String, Object>singletonMap("symbol", "A"));
        sendEvent("Quote", Collections.<String, Object>singletonMap("symbol", "B"));
        GetNamedWindowsDocument request = GetNamedWindowsDocument.Factory.newInstance();
        request.addNewGetNamedWindows();
        NamedWindow[] windows = client.getNamedWindows(request).getGetNamedWindowsResponse().getResult().getNamedWindowArray();
        assertEquals(1, windows.length);
        assertEquals("Quotes W1 2", windows[0].getName() + " " + windows[0].getStmtName() + " " + windows[0].getCount());
        assertEquals(Arrays.asList("symbol", "price"), names(windows[0].getDefinition().getPropertyArray()));
    }

    @Test
    public void testGetSetVariables() {
        createStatement("V1", "create variable int limit = 1");
        createStatement("V2", "create variable string label = 'x'");
        // Variables are listed in creation order with their Java value types.
        assertEquals(Arrays.asList("limit=1:java.lang.Integer", "label=x:java.lang.String"), variables(null));

        SetVariablesDocument request = SetVariablesDocument.Factory.newInstance();
        VariableValue limit = request.addNewSetVariables().addNewVariableValues().addNewVariableValue();
        limit.setName("limit");
        // The value is sent as the string "5" and comes back as an Integer 5, keeping the declared
        // type.
        limit.setValueStr("5");
        VariableValue label = request.getSetVariables().getVariableValues().addNewVariableValue();
        label.setName("label");
        // The null flag clears label while its type stays java.lang.String.
        label.setNull(true);
        List<String> expected = Arrays.asList("limit=5:java.lang.Integer", "label=null:java.lang.String");
        // The setVariables reply already shows the new values, and the later read must match it.
        assertEquals(expected, variables(client.setVariables(request).getSetVariablesResponse().getResult().getVariables().getVariableArray()));
        assertEquals(expected, variables(null));
    }

    @Test
    public void testGetResourceMetadata() {
        createStatement("S1", "create schema Quote (symbol string, price double)");
        createStatement("S2", "select * from Quote");
        GetResourceMetadataDocument request = GetResourceMetadataDocument.Factory.newInstance();
        com.espertech.esper.servicexml.Resource resource = request.addNewGetResourceMetadata().addNewResources().addNewResource();
        resource.addNewStatementResource().setEngineUri("default");
        resource.getStatementResource().setStatementName("S2");
        // The num 7 is echoed on the matching manifest so a reply can be tied back to its request.
        resource.setNum(7);
        Manifest[] manifests = client.getResourceMetadata(request).getGetResourceMetadataResponse().getResult().getManifests().getManifestArray();
        assertEquals(1, manifests.length);
        assertEquals(7, manifests[0].getNum());
        assertEquals(Arrays.asList("symbol", "price"), names(manifests[0].getDefinition().getPropertyArray()));
        assertEquals("S2", manifests[0].getTarget().getStatementTarget().getStatementDetail().getName());
    }

    @Test
    public void testHarmlessMistakesFailAndServerKeepsAnswering() {
        createStatement("S1", "create schema Quote (symbol string)");
        GetStatementsDocument request = GetStatementsDocument.Factory.newInstance();
        request.addNewGetStatements().setEngineUri("nosuch");
        // An engine URI that was never allocated fails with ENGINE_NOT_ALLOCATED for both reads
        // and creates.
        assertFailed("ENGINE_NOT_ALLOCATED", client.getStatements(request).getGetStatementsResponse().getStatus());
        assertFailed("ENGINE_NOT_ALLOCATED", create("nosuch", "S9", null, "create schema X (a int)", false).getStatus());
        assertFailed("STATEMENT_NOT_FOUND", transition("nosuch", "STOPPED").getStatus());
        // A syntax error returns no name and a message quoting the text; the final listing
        // confirms nothing was created.
        CreateStatementResult syntax = create(null, "S2", null, "selec * from Quote", false).getResult();
        assertFalse(syntax.isSetName());
        assertTrue(syntax.getMessage(), syntax.getMessage().contains("selec * from Quote"));
        assertEquals(Arrays.asList("S1:CREATE_SCHEMA:STARTED:null"), statements(null));
    }

    /**
     * Checks both the false flag and the exact error code string.
     */
    private void assertFailed(String code, Status status) {
        assertFalse(status.getStatus());
        assertEquals(code, status.getCode());
    }

    /**
     * Null arguments leave the matching request fields unset, so the server picks the default
     * engine and a generated name.
     */
    private CreateStatementResponse create(String engineURI, String name, String description, String text, boolean isPattern) {
        CreateStatementDocument request = CreateStatementDocument.Factory.newInstance();
        request.addNewCreateStatement().setExpression(text);
        request.getCreateStatement().setIsPattern(isPattern);
        if (engineURI != null) {
            request.getCreateStatement().setEngineUri(engineURI);
        }
        if (name != null) {
            request.getCreateStatement().setName(name);
        }
        if (description != null) {
            request.getCreateStatement().setDescription(description);
        }
        return client.createStatement(request).getCreateStatementResponse();
    }

    /**
     * The state is passed as given, in any case, and the server parses it.
     */
    private TransitionStatementResponse transition(String name, String state) {
        TransitionStatementDocument request = TransitionStatementDocument.Factory.newInstance();
        request.addNewTransitionStatement().setName(name);
        request.getTransitionStatement().setState(state);
        return client.transitionStatement(request).getTransitionStatementResponse();
    }

    /** name:type:state:description of the statements matching the filter */
    private List<String> statements(String filter) {
        // Without a filter, every statement of the default engine is listed.
        GetStatementsDocument request = GetStatementsDocument.Factory.newInstance();
        request.addNewGetStatements();
        if (filter != null) {
            request.getGetStatements().setFilterExpr(filter);
        }
        List<String> result = new ArrayList<String>();
        for (Statement stmt : client.getStatements(request).getGetStatementsResponse().getResult().getStatementArray()) {
            result.add(stmt.getName() + ":" + stmt.getType() + ":" + stmt.getState() + ":" + stmt.getDescription());
        }
        return result;
    }


    /** name=value:type of the variables given, or of all read by getVariables when null */
    private List<String> variables(Variable[] variables) {
        // Reads all variables only when none are given, so one helper formats both the
        // setVariables reply and a fresh read.
        if (variables == null) {
            GetVariablesDocument request = GetVariablesDocument.Factory.newInstance();
            request.addNewGetVariables();
            variables = client.getVariables(request).getGetVariablesResponse().getResult().getVariables().getVariableArray();
        }
        List<String> result = new ArrayList<String>();
        for (Variable variable : variables) {
            result.add(variable.getName() + "=" + variable.getValueStr() + ":" + variable.getType());
        }
        return result;
    }

    /**
     * Flattens properties to their names in order, so order mismatches fail the comparison.
     */
    private static List<String> names(Property[] properties) {
        List<String> result = new ArrayList<String>();
        for (Property property : properties) {
            result.add(property.getName());
        }
        return result;
    }
}
