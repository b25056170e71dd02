/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.client.deploy;

import com.espertech.esper.client.EPAdministrator;
import com.espertech.esper.client.EPStatement;
import com.espertech.esper.util.UuidGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses modules and keeps deployments: added (UNDEPLOYED) or DEPLOYED with the statements they created.
 */
public class EPDeploymentAdmin {
    private final EPAdministrator administrator;
    private final Map<String, DeploymentInformation> deployments = new LinkedHashMap<String, DeploymentInformation>();

    public EPDeploymentAdmin(EPAdministrator administrator) {
        this.administrator = administrator;
    }

    /**
     * Parses "module name;" (optional, first), "uses x;" and "import x;" lines, then statements separated by
     * ";". Statements are not checked here.
     * @param text module text
     * @return module
     * @throws IOException never; the text is in memory
     * @throws ParseException for a module, uses or import line without a value or after a statement
     */
    public Module parse(String text) throws IOException, ParseException {
        String name = null;
        List<String> uses = new ArrayList<String>();
        List<String> imports = new ArrayList<String>();
        List<Module.Item> items = new ArrayList<Module.Item>();
        int start = 0;
        for (String part : text.split(";", -1)) {
            String statement = part.trim();
            int line = 1;
            for (int i = 0; i < start + part.indexOf(statement); i++) {
                line += text.charAt(i) == '\n' ? 1 : 0;
            }
            start += part.length() + 1;
            if (statement.length() == 0) {
                continue;
            }
            String[] words = statement.split("\\s+", 2);
            String keyword = words[0].toLowerCase();
            if (keyword.equals("module") || keyword.equals("uses") || keyword.equals("import")) {
                if (words.length < 2 || !items.isEmpty() || (keyword.equals("module") && (name != null || !uses.isEmpty() || !imports.isEmpty()))) {
                    throw new ParseException("Unexpected '" + statement + "' at line " + line + " of the module");
                }
                if (keyword.equals("module")) {
                    name = words[1];
                } else {
                    (keyword.equals("uses") ? uses : imports).add(words[1]);
                }
            } else {
                items.add(new Module.Item(statement, line));
            }
        }
        return new Module(name, uses, imports, items, text);
    }

    /**
     * Adds the module undeployed.
     * @param module module
     * @return new deployment id
     */
    public synchronized String add(Module module) {
        String id = UuidGenerator.generate();
        deployments.put(id, new DeploymentInformation(id, module, Calendar.getInstance(), Calendar.getInstance(), DeploymentState.UNDEPLOYED, null));
        return id;
    }

    /**
     * Deploys the module as a new deployment, or with validateOnly only checks the syntax of its statements
     * (every failing statement is reported unless failFast) and keeps nothing.
     * @param module module
     * @param options options, null for defaults
     * @return the new deployment id (null when validating only)
     * @throws DeploymentActionException listing the failing statements
     */
    public DeploymentResult deploy(Module module, DeploymentOptions options) throws DeploymentException {
        if (options != null && options.isValidateOnly()) {
            List<DeploymentItemException> failures = new ArrayList<DeploymentItemException>();
            for (Module.Item item : module.getItems()) {
                try {
                    administrator.compileEPL(item.getExpression());
                } catch (RuntimeException ex) {
                    failures.add(new DeploymentItemException(ex.getMessage(), item.getExpression(), ex, item.getLineNumber()));
                    if (options.isFailFast()) {
                        break;
                    }
                }
            }
            if (!failures.isEmpty()) {
                throw new DeploymentActionException("Validation of module failed", failures);
            }
            return new DeploymentResult(null);
        }
        String id = add(module);
        try {
            deploy(id, options);
        } catch (DeploymentException ex) {
            remove(id);
            throw ex;
        }
        return new DeploymentResult(id);
    }

    /**
     * Creates the statements of an undeployed deployment; when one fails, destroys those already created.
     * @param deploymentId id
     * @param options unused, may be null
     * @return result with the id
     * @throws DeploymentException for an unknown id, a deployed one, or a failing statement
     */
    public synchronized DeploymentResult deploy(String deploymentId, DeploymentOptions options) throws DeploymentException {
        DeploymentInformation info = get(deploymentId, DeploymentState.UNDEPLOYED);
        List<DeploymentInformationItem> created = new ArrayList<DeploymentInformationItem>();
        for (Module.Item item : info.getModule().getItems()) {
            try {
                EPStatement statement = administrator.createEPL(item.getExpression(), null);
                created.add(new DeploymentInformationItem(statement.getName(), item.getExpression()));
            } catch (RuntimeException ex) {
                destroy(created.toArray(new DeploymentInformationItem[0]));
                List<DeploymentItemException> failures = new ArrayList<DeploymentItemException>();
                failures.add(new DeploymentItemException(ex.getMessage(), item.getExpression(), ex, item.getLineNumber()));
                throw new DeploymentActionException("Deployment failed in module '" + info.getModule().getName() + "' at line " + item.getLineNumber() + ": " + ex.getMessage(), failures);
            }
        }
        info.update(DeploymentState.DEPLOYED, created.toArray(new DeploymentInformationItem[0]));
        return new DeploymentResult(deploymentId);
    }

    /**
     * Destroys the statements of a deployed deployment and keeps it undeployed.
     * @throws DeploymentException for an unknown id or one not deployed
     */
    public synchronized void undeploy(String deploymentId) throws DeploymentException {
        DeploymentInformation info = get(deploymentId, DeploymentState.DEPLOYED);
        destroy(info.getItems());
        info.update(DeploymentState.UNDEPLOYED, null);
    }

    /**
     * Undeploys when deployed, then removes.
     * @throws DeploymentException for an unknown id
     */
    public synchronized void undeployRemove(String deploymentId) throws DeploymentException {
        if (get(deploymentId, null).getState() == DeploymentState.DEPLOYED) {
            undeploy(deploymentId);
        }
        deployments.remove(deploymentId);
    }

    /**
     * Removes an undeployed deployment.
     * @throws DeploymentException for an unknown id or one still deployed
     */
    public synchronized void remove(String deploymentId) throws DeploymentException {
        get(deploymentId, DeploymentState.UNDEPLOYED);
        deployments.remove(deploymentId);
    }

    public synchronized DeploymentInformation[] getDeploymentInformation() {
        return deployments.values().toArray(new DeploymentInformation[0]);
    }

    /**
     * @return the deployment, null when unknown
     */
    public synchronized DeploymentInformation getDeployment(String deploymentId) {
        return deployments.get(deploymentId);
    }

    private DeploymentInformation get(String deploymentId, DeploymentState requiredState) throws DeploymentException {
        DeploymentInformation info = deployments.get(deploymentId);
        if (info == null) {
            throw new DeploymentException("Deployment by id '" + deploymentId + "' could not be found");
        }
        if (requiredState != null && info.getState() != requiredState) {
            throw new DeploymentException("Deployment by id '" + deploymentId + "' is " + info.getState() + ", expected " + requiredState);
        }
        return info;
    }

    private void destroy(DeploymentInformationItem[] items) {
        for (DeploymentInformationItem item : items) {
            EPStatement statement = administrator.getStatement(item.getStatementName());
            if (statement != null) {
                statement.destroy();
            }
        }
    }
}
