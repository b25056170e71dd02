/*
 * Pairs an engine with a filter expression node, both final and exposed through getters. The class
 * holds the filter but does not evaluate it.
 */
package com.espertech.esperdds.publish;

import com.espertech.esper.core.service.EPServiceProviderSPI;
import com.espertech.esper.epl.expression.ExprNode;

public class PublisherLogicalResourceFilteredStatements implements PublisherLogicalResource {
    private final EPServiceProviderSPI engine;
    private final ExprNode filter;

    public PublisherLogicalResourceFilteredStatements(EPServiceProviderSPI engine, ExprNode filter) {
        this.engine = engine;
        this.filter = filter;
    }

    public EPServiceProviderSPI getEngine() {
        return engine;
    }

    public ExprNode getFilter() {
        return filter;
    }
}
