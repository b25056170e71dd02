/*
 * Pairs a compiled expression with a flag saying whether a match includes a row in its subject
 * space or excludes it.
 */
package com.espertech.esperdds.subject;

import com.espertech.esper.epl.expression.ExprNode;

public class SubjectSpaceExpr {
    private boolean isIncludes;
    private ExprNode exprNode;

    public SubjectSpaceExpr(boolean includes, ExprNode exprNode) {
        isIncludes = includes;
        this.exprNode = exprNode;
    }

    public boolean isIncludes() {
        return isIncludes;
    }

    public ExprNode getExprNode() {
        return exprNode;
    }
}
