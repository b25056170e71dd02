/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.epl.expression;

import com.espertech.esper.client.EPException;
import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.JexlExpression;
import org.apache.commons.jexl3.ObjectContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;

/**
 * An expression compiled by Apache Commons JEXL, evaluated over a bean whose properties are the variables
 * (e.g. "name == 'S1'" over a statement, "statement.statementName == 'S1'" over a resource row).
 * JEXL may read the engine's and the project's beans besides the packages it allows by default.
 */
public class ExprNode {
    private static final JexlEngine JEXL = new JexlBuilder()
            .permissions(JexlPermissions.RESTRICTED.compose("com.espertech.*"))
            .strict(false).silent(false).create();

    private final String expressionText;
    private final JexlExpression expression;

    /**
     * @param expressionText JEXL expression
     * @throws EPException with JEXL's message on a syntax error
     */
    public ExprNode(String expressionText) {
        this.expressionText = expressionText;
        try {
            this.expression = JEXL.createExpression(expressionText);
        } catch (JexlException ex) {
            throw new EPException(ex.getMessage(), ex);
        }
    }

    public String getExpressionText() {
        return expressionText;
    }

    /**
     * Evaluates over the bean; an unknown property reads as null.
     * @param bean bean, may be null
     * @return result
     * @throws EPException with JEXL's message when evaluation fails
     */
    public Object evaluate(Object bean) {
        try {
            return expression.evaluate(new ObjectContext<Object>(JEXL, bean));
        } catch (JexlException ex) {
            throw new EPException(ex.getMessage(), ex);
        }
    }
}
