/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.client.deploy;

/**
 * A deployment operation failed (unknown id, wrong state, failing statements).
 */
public class DeploymentException extends Exception {
    public DeploymentException(String message) {
        super(message);
    }

    public DeploymentException(String message, Throwable cause) {
        super(message, cause);
    }
}
