/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.core.service;

import com.espertech.esper.client.EPAdministrator;
import com.espertech.esper.client.soda.Expression;
import com.espertech.esper.epl.expression.ExprNode;
import com.espertech.esper.pattern.EvalFactoryNode;

/**
 * Administrator with pattern and expression compilation.
 */
public interface EPAdministratorSPI extends EPAdministrator {
    /**
     * @param pattern "[every] timer:interval(N sec|msec)"
     * @return the pattern node
     * @throws com.espertech.esper.client.EPStatementSyntaxException for any other text
     */
    EvalFactoryNode compilePatternToNode(String pattern);

    /**
     * Compiles an expression (JEXL syntax) to an object model.
     * @param expression text
     * @return model holding the text
     * @throws com.espertech.esper.client.EPException with JEXL's message on a syntax error
     */
    Expression compileExpressionToSODA(String expression);

    /**
     * Compiles an expression (JEXL syntax) for evaluation over a bean.
     * @param expression text
     * @return expression node
     * @throws com.espertech.esper.client.EPException with JEXL's message on a syntax error
     */
    ExprNode compileExpression(String expression);
}
