/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.client.deploy;

import java.util.List;

/**
 * Deploying or validating a module failed for the listed statements.
 */
public class DeploymentActionException extends DeploymentException {
    private final List<DeploymentItemException> exceptions;

    public DeploymentActionException(String message, List<DeploymentItemException> exceptions) {
        super(message);
        this.exceptions = exceptions;
    }

    public List<DeploymentItemException> getExceptions() {
        return exceptions;
    }
}
