/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.client.deploy;

/**
 * States of a deployment.
 */
public enum DeploymentState {
    UNDEPLOYED, DEPLOYED
}
