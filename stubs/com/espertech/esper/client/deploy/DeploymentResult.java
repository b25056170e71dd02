/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.client.deploy;

/**
 * The id of a new deployment.
 */
public class DeploymentResult {
    private final String deploymentId;

    public DeploymentResult(String deploymentId) {
        this.deploymentId = deploymentId;
    }

    public String getDeploymentId() {
        return deploymentId;
    }
}
