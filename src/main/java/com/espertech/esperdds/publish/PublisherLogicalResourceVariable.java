/*
 * Holds the engine, the variable name, the iterate object and the variable reader for a resource
 * published from a variable. Every value is fixed at construction and exposed only through
 * getters.
 */
package com.espertech.esperdds.publish;

import com.espertech.esper.core.service.EPServiceProviderSPI;
import com.espertech.esper.epl.variable.VariableReader;
import com.espertech.esperdds.spi.resource.LogicalResourceIterate;

public class PublisherLogicalResourceVariable implements PublisherLogicalResource {
    private EPServiceProviderSPI engine;
    private String variableName;
    private LogicalResourceIterate iterate;
    /**
     * Kept next to the variable name so that users of this holder can read the variable through it
     * without looking the variable up again.
     */
    private VariableReader reader;

    public PublisherLogicalResourceVariable(EPServiceProviderSPI engine, String variableName, LogicalResourceIterate iterate, VariableReader reader) {
        this.engine = engine;
        this.variableName = variableName;
        this.iterate = iterate;
        this.reader = reader;
    }

    public EPServiceProviderSPI getEngine() {
        return engine;
    }

    public String getVariableName() {
        return variableName;
    }

    public VariableReader getReader() {
        return reader;
    }

    public LogicalResourceIterate getIterate() {
        return iterate;
    }
}
