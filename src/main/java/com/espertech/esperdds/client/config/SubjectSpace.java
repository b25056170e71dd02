/*
 * Ordered list of expressions making up a subject space, each tagged with an include flag.
 * addExpression appends, so entries keep the order of the calls.
 */
package com.espertech.esperdds.client.config;

import java.util.ArrayList;
import java.util.List;

public class SubjectSpace {

    private List<SubjectSpaceEntry> expressions = new ArrayList<SubjectSpaceEntry>();

    public SubjectSpace() {
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes to that list show here and
     * addExpression writes into it.
     */
    public SubjectSpace(List<SubjectSpaceEntry> expressions) {
        this.expressions = expressions;
    }

    public void addExpression(SubjectSpaceEntry expression) {
        expressions.add(expression);
    }

    public List<SubjectSpaceEntry> getExpressions() {
        return expressions;
    }

    public void setExpressions(List<SubjectSpaceEntry> expressions) {
        this.expressions = expressions;
    }

    /**
     * Pairs an expression string with its include flag; both can be changed after construction
     * through the setters.
     */
    public static class SubjectSpaceEntry {
        private boolean isIncludes;
        private String expression;

        public SubjectSpaceEntry(boolean includes, String expression) {
            isIncludes = includes;
            this.expression = expression;
        }

        public boolean isIncludes() {
            return isIncludes;
        }

        public void setIncludes(boolean includes) {
            isIncludes = includes;
        }

        public String getExpression() {
            return expression;
        }

        public void setExpression(String expression) {
            this.expression = expression;
        }
    }
}
