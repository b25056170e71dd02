/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.client.dataflow;

import com.espertech.esper.client.EPStatementState;

/**
 * A declared dataflow: its name and the name and state of the statement that declared it.
 */
public class EPDataFlowDescriptor {
    private final String dataFlowName;
    private final EPStatementState statementState;
    private final String statementName;

    public EPDataFlowDescriptor(String dataFlowName, EPStatementState statementState, String statementName) {
        this.dataFlowName = dataFlowName;
        this.statementState = statementState;
        this.statementName = statementName;
    }

    public String getDataFlowName() {
        return dataFlowName;
    }

    public EPStatementState getStatementState() {
        return statementState;
    }

    public String getStatementName() {
        return statementName;
    }
}
