/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.client.dataflow;

import com.espertech.esper.client.EPAdministrator;
import com.espertech.esper.client.EPException;
import com.espertech.esper.client.EPStatement;
import com.espertech.esper.client.EPStatementState;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The dataflows declared by "create dataflow" statements, and a registry of saved instances.
 */
public class EPDataFlowRuntime {
    private final EPAdministrator administrator;
    private final Map<String, String> statementPerDataFlow = new LinkedHashMap<String, String>();
    private final Map<String, EPDataFlowInstance> savedInstances = new LinkedHashMap<String, EPDataFlowInstance>();

    public EPDataFlowRuntime(EPAdministrator administrator) {
        this.administrator = administrator;
    }

    /**
     * Records a dataflow declared by a statement.
     * @param dataFlowName dataflow name
     * @param statementName declaring statement
     */
    public synchronized void addDataFlow(String dataFlowName, String statementName) {
        statementPerDataFlow.put(dataFlowName, statementName);
    }

    public synchronized void removeDataFlow(String dataFlowName) {
        statementPerDataFlow.remove(dataFlowName);
    }

    public synchronized String[] getDataFlows() {
        return statementPerDataFlow.keySet().toArray(new String[0]);
    }

    /**
     * @param dataFlowName name
     * @return descriptor with the declaring statement's current state, null when not declared
     */
    public EPDataFlowDescriptor getDataFlow(String dataFlowName) {
        String statementName;
        synchronized (this) {
            statementName = statementPerDataFlow.get(dataFlowName);
        }
        EPStatement statement = statementName == null ? null : administrator.getStatement(statementName);
        return statement == null ? null : new EPDataFlowDescriptor(dataFlowName, statement.getState(), statementName);
    }

    /**
     * Makes an INSTANTIATED instance of a dataflow whose statement is started.
     * @param dataFlowName name
     * @param options instance id, may be null
     * @return instance
     * @throws EPException when the dataflow is not declared or its statement is not started
     */
    public EPDataFlowInstance instantiate(final String dataFlowName, EPDataFlowInstantiationOptions options) {
        EPDataFlowDescriptor descriptor = getDataFlow(dataFlowName);
        if (descriptor == null || descriptor.getStatementState() != EPStatementState.STARTED) {
            throw new EPException("Data flow by name '" + dataFlowName + "' has not been declared or is not started");
        }
        final String instanceId = options == null ? null : options.getDataFlowInstanceId();
        return new EPDataFlowInstance() {
            private volatile EPDataFlowState state = EPDataFlowState.INSTANTIATED;

            public String getDataFlowName() {
                return dataFlowName;
            }

            public String getInstanceId() {
                return instanceId;
            }

            public EPDataFlowState getState() {
                return state;
            }

            public synchronized void start() {
                if (state != EPDataFlowState.INSTANTIATED) {
                    throw new IllegalStateException("Data flow instance is " + state + ", it cannot be started");
                }
                state = EPDataFlowState.RUNNING;
            }

            public synchronized void cancel() {
                state = EPDataFlowState.CANCELLED;
            }
        };
    }

    /**
     * @throws EPException when an instance is already saved under the name
     */
    public synchronized void saveInstance(String instanceName, EPDataFlowInstance instance) {
        if (savedInstances.containsKey(instanceName)) {
            throw new EPException("Data flow instance name '" + instanceName + "' is already in use");
        }
        savedInstances.put(instanceName, instance);
    }

    public synchronized String[] getSavedInstances() {
        return savedInstances.keySet().toArray(new String[0]);
    }

    public synchronized EPDataFlowInstance getSavedInstance(String instanceName) {
        return savedInstances.get(instanceName);
    }

    /**
     * @return true when an instance was removed
     */
    public synchronized boolean removeSavedInstance(String instanceName) {
        return savedInstances.remove(instanceName) != null;
    }
}
