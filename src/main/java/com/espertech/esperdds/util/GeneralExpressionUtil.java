package com.espertech.esperdds.util;

import com.espertech.esper.client.EPStatement;
import com.espertech.esper.collection.Pair;
import com.espertech.esper.core.service.EPAdministratorSPI;
import com.espertech.esper.core.service.EPServiceProviderSPI;
import com.espertech.esper.epl.expression.ExprNode;
import com.espertech.esperdds.spi.resource.LogicalResourceRow;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Compiles filter expressions through the engine and evaluates them over a statement or a logical
 * resource row, whose properties are the expression's names, e.g. "name == 'S1'" over a statement
 * or "statement.statementName == 'S1'" over a row. Compiling never throws: the pair holds the node
 * and a null message, or a null node and the engine's compile message. Evaluating never throws: a null expression
 * passes, and any result other than true, or a failure, fails.
 */
public class GeneralExpressionUtil {
    private static final Log log = LogFactory.getLog(GeneralExpressionUtil.class);

    /**
     * Compiles a subject space expression. It is tried on a row without resource, so a result that
     * is neither boolean nor null, such as a number, is an error.
     */
    public static Pair<ExprNode, String> compileValidateSubscriptionExpr(EPServiceProviderSPI engine, String expression) {
        LogicalResourceRow probe = new LogicalResourceRow();
        probe.setEngineURI(engine.getURI());
        return compileValidate(engine, expression, probe, true);
    }

    /**
     * Compiles a statement filter. When the engine has statements it is tried on the first, and a
     * result that is not boolean, such as a plain word or a statement name, is an error.
     */
    public static Pair<ExprNode, String> compileValidateStatementFilterExpr(EPServiceProviderSPI engine, String expression) {
        EPStatement probe = null;
        String[] names = engine.getEPAdministrator().getStatementNames();
        if (names.length > 0) {
            probe = engine.getEPAdministrator().getStatement(names[0]);
        }
        return compileValidate(engine, expression, probe, false);
    }

    public static boolean evaluateStatement(ExprNode filter, EPStatement statement) {
        return evaluate(filter, statement);
    }

    public static boolean evaluateSubscription(ExprNode expr, LogicalResourceRow row) {
        return evaluate(expr, row);
    }

    private static Pair<ExprNode, String> compileValidate(EPServiceProviderSPI engine, String expression, Object probe, boolean allowNull) {
        try {
            ExprNode node = ((EPAdministratorSPI) engine.getEPAdministrator()).compileExpression(expression);
            if (probe != null) {
                Object result = node.evaluate(probe);
                if (!(result instanceof Boolean) && (result != null || !allowNull)) {
                    return new Pair<ExprNode, String>(null, "Expression does not return a boolean value");
                }
            }
            return new Pair<ExprNode, String>(node, null);
        }
        catch (RuntimeException ex) {
            return new Pair<ExprNode, String>(null, ex.getMessage());
        }
    }

    private static boolean evaluate(ExprNode expr, Object bean) {
        if (expr == null) {
            return true;
        }
        try {
            return Boolean.TRUE.equals(expr.evaluate(bean));
        }
        catch (RuntimeException ex) {
            log.warn("Failed to evaluate expression '" + expr.getExpressionText() + "': " + ex.getMessage(), ex);
            return false;
        }
    }
}
