/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.client.deploy;

import java.util.Calendar;

/**
 * A deployment: id, module, state, added and last-update times, and the statements while DEPLOYED.
 */
public class DeploymentInformation {
    private final String deploymentId;
    private final Module module;
    private final Calendar addedDate;
    private Calendar lastUpdateDate;
    private DeploymentState state;
    private DeploymentInformationItem[] items;

    public DeploymentInformation(String deploymentId, Module module, Calendar addedDate, Calendar lastUpdateDate, DeploymentState state, DeploymentInformationItem[] items) {
        this.deploymentId = deploymentId;
        this.module = module;
        this.addedDate = addedDate;
        this.lastUpdateDate = lastUpdateDate;
        this.state = state;
        this.items = items;
    }

    public String getDeploymentId() {
        return deploymentId;
    }

    public Module getModule() {
        return module;
    }

    public Calendar getAddedDate() {
        return addedDate;
    }

    public Calendar getLastUpdateDate() {
        return lastUpdateDate;
    }

    public DeploymentState getState() {
        return state;
    }

    /**
     * @return the statements created, null unless DEPLOYED
     */
    public DeploymentInformationItem[] getItems() {
        return items;
    }

    void update(DeploymentState state, DeploymentInformationItem[] items) {
        this.state = state;
        this.items = items;
        this.lastUpdateDate = Calendar.getInstance();
    }
}
