/*
 * Holds the engine, the statement and the iterate object for a resource published from a
 * statement. All three values are set once in the constructor and are only read afterwards through
 * the getters.
 */
package com.espertech.esperdds.publish;

import com.espertech.esper.core.service.EPServiceProviderSPI;
import com.espertech.esper.core.service.EPStatementSPI;
import com.espertech.esperdds.spi.resource.LogicalResourceIterate;

/**
 * Gives the publishing side an implementation of PublisherLogicalResource that is backed by a
 * statement rather than by a variable.
 */
public class PublisherLogicalResourceStatement implements PublisherLogicalResource {
    private EPServiceProviderSPI engine;
    private EPStatementSPI stmt;
    private LogicalResourceIterate iterate;

    public PublisherLogicalResourceStatement(EPServiceProviderSPI engine, EPStatementSPI stmt, LogicalResourceIterate iterate) {
        this.engine = engine;
        this.stmt = stmt;
        this.iterate = iterate;
    }

    public EPServiceProviderSPI getEngine() {
        return engine;
    }

    public EPStatementSPI getStmt() {
        return stmt;
    }

    public LogicalResourceIterate getIterate() {
        return iterate;
    }
}
