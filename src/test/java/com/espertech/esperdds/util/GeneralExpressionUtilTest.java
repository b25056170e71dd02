/*
 * Checks that compiling a statement filter that does not parse yields a pair with no expression
 * node and a non-null message. The test runs against its own named engine.
 */
package com.espertech.esperdds.util;

import com.espertech.esper.client.EPServiceProviderManager;
import com.espertech.esper.collection.Pair;
import com.espertech.esper.core.service.EPServiceProviderSPI;
import com.espertech.esper.epl.expression.ExprNode;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class GeneralExpressionUtilTest {
    /**
     * Looked up by URI per test instance. The tearDown destroy drops it from the manager, so the
     * next test is allocated a fresh engine without S1.
     */
    private final EPServiceProviderSPI engine = (EPServiceProviderSPI) EPServiceProviderManager.getProvider("GeneralExpressionUtilTest");

    @After
    public void tearDown() {
        engine.destroy();
    }

    @Test
    public void testStatementFilterThatDoesNotCompileGivesItsMessage() {
        engine.getEPAdministrator().createEPL("create schema A (x int)", "S1");
        // "name ==" lacks a right operand, so compilation must fail and the message is returned in
        // the second slot.
        Pair<ExprNode, String> invalid = GeneralExpressionUtil.compileValidateStatementFilterExpr(engine, "name ==");
        assertNull(invalid.getFirst());
        assertNotNull(invalid.getSecond());
    }
}
