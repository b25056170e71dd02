/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.client.deploy;

/**
 * Deploy options: validateOnly checks the statements without creating them; failFast stops at the first
 * failing statement (default true). The isolated provider name is kept but not used by the stand-in.
 */
public class DeploymentOptions {
    private String isolatedServiceProvider;
    private boolean validateOnly;
    private boolean failFast = true;

    public void setIsolatedServiceProvider(String isolatedServiceProvider) {
        this.isolatedServiceProvider = isolatedServiceProvider;
    }

    public boolean isValidateOnly() {
        return validateOnly;
    }

    public void setValidateOnly(boolean validateOnly) {
        this.validateOnly = validateOnly;
    }

    public boolean isFailFast() {
        return failFast;
    }

    public void setFailFast(boolean failFast) {
        this.failFast = failFast;
    }
}
