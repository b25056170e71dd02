/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.client.dataflow;

/**
 * Options for instantiating a dataflow: the instance id.
 */
public class EPDataFlowInstantiationOptions {
    private String dataFlowInstanceId;

    public String getDataFlowInstanceId() {
        return dataFlowInstanceId;
    }

    public void setDataFlowInstanceId(String dataFlowInstanceId) {
        this.dataFlowInstanceId = dataFlowInstanceId;
    }
}
