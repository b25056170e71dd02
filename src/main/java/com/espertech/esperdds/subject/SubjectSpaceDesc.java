/*
 * Represents one named subject space as an ordered list of include and exclude expressions, and
 * decides whether a resource row belongs to it. SubjectSpaceMgmt builds these from configuration
 * and asks each one in turn through appliesTo.
 */
package com.espertech.esperdds.subject;

import com.espertech.esperdds.spi.resource.LogicalResourceRow;
import com.espertech.esperdds.util.GeneralExpressionUtil;

import java.util.List;

public class SubjectSpaceDesc {
    private String name;
    private List<SubjectSpaceExpr> entries;

    public SubjectSpaceDesc(String name, List<SubjectSpaceExpr> entries) {
        this.name = name;
        this.entries = entries;
    }

    public List<SubjectSpaceExpr> getEntries() {
        return entries;
    }

    public String getName() {
        return name;
    }

    /**
     * An empty list accepts every row. Otherwise every expression is evaluated in order, and each
     * match sets the result (true for include, false for exclude), so the last matching expression
     * decides. Example: with [include A, exclude B], a row matching both starts false, becomes
     * true at A and false at B.
     */
    public boolean appliesTo(LogicalResourceRow row) {
        if (entries.isEmpty()) {
            return true;
        }
        boolean included = !entries.get(0).isIncludes();    // depending on the first include or exclude, default value is that
        for (SubjectSpaceExpr expr : entries) {
            boolean pass = GeneralExpressionUtil.evaluateSubscription(expr.getExprNode(), row);
            if (expr.isIncludes()) {
                if (pass) {
                    included = true;
                }
            }
            else {
                if (pass) {
                    included = false;
                }
            }
        }
        return included;
    }
}
