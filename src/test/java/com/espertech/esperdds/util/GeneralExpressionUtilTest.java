package com.espertech.esperdds.util;

import com.espertech.esper.client.EPException;
import com.espertech.esper.client.EPServiceProviderManager;
import com.espertech.esper.client.EPStatement;
import com.espertech.esper.collection.Pair;
import com.espertech.esper.core.service.EPAdministratorSPI;
import com.espertech.esper.core.service.EPServiceProviderSPI;
import com.espertech.esper.epl.expression.ExprNode;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class GeneralExpressionUtilTest {
    private final EPServiceProviderSPI engine = (EPServiceProviderSPI) EPServiceProviderManager.getProvider("GeneralExpressionUtilTest");

    @After
    public void tearDown() {
        engine.destroy();
    }

    @Test
    public void testStatementFilter() {
        EPStatement s1 = engine.getEPAdministrator().createEPL("create schema A (x int)", "S1");
        EPStatement s2 = engine.getEPAdministrator().createEPL("create schema B (x int)", "S2");

        Pair<ExprNode, String> invalid = GeneralExpressionUtil.compileValidateStatementFilterExpr(engine, "name ==");
        String message = null;
        try {
            ((EPAdministratorSPI) engine.getEPAdministrator()).compileExpression("name ==");
        }
        catch (EPException ex) {
            message = ex.getMessage();
        }
        assertNull(invalid.getFirst());
        assertNotNull(message);
        assertEquals(message, invalid.getSecond());
        assertNotNull(GeneralExpressionUtil.compileValidateStatementFilterExpr(engine, "S1").getSecond());

        Pair<ExprNode, String> valid = GeneralExpressionUtil.compileValidateStatementFilterExpr(engine, "name == 'S1'");
        assertNull(valid.getSecond());
        assertTrue(GeneralExpressionUtil.evaluateStatement(valid.getFirst(), s1));
        assertFalse(GeneralExpressionUtil.evaluateStatement(valid.getFirst(), s2));
    }
}
