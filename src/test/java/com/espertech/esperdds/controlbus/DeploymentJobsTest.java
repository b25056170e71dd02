/*
 * Tests the deployment jobs: adding a module under different flag combinations, deploy, undeploy,
 * remove, and the information and detail lookups. addDeployment always sends the fixed URI
 * file:m1.epl and sets three flags, autoUndeploy, deploy and add, in that argument order. The
 * tests check the job replies and also look directly at the default engine's administrator to see
 * whether the module's statements T and S exist. An unknown deployment id gives a false status
 * rather than an exception.
 */
package com.espertech.esperdds.controlbus;

import com.espertech.esper.client.EPAdministrator;
import com.espertech.esper.client.EPServiceProviderManager;
import com.espertech.esper.servicexml.AddDeploymentDocument;
import com.espertech.esper.servicexml.AddDeploymentResponse;
import com.espertech.esper.servicexml.DeployDocument;
import com.espertech.esper.servicexml.DeployMessageItem;
import com.espertech.esper.servicexml.Deployment;
import com.espertech.esper.servicexml.GetDeploymentDetailDocument;
import com.espertech.esper.servicexml.GetDeploymentDetailResponse;
import com.espertech.esper.servicexml.GetDeploymentInformationDocument;
import com.espertech.esper.servicexml.Module;
import com.espertech.esper.servicexml.RemoveDeploymentDocument;
import com.espertech.esper.servicexml.Status;
import com.espertech.esper.servicexml.UndeployDocument;
import com.espertech.esperdds.endpoint.ServerTestSupport;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DeploymentJobsTest extends ServerTestSupport {

    /**
     * A module named m1 with one uses clause, one import and two named statements; the information
     * test checks each of these parts.
     */
    private static final String MODULE = "module m1;\nuses other;\nimport java.util.*;\n"
            + "@Name('T') create schema T(a int);\n@Name('S') select * from T";

    @Test
    public void testAddDeploymentValidateAddDeployAutoUndeploy() {
        // With all flags false the call only validates: status true, no deployment id, nothing
        // listed, and no statement created.
        AddDeploymentResponse validated = addDeployment(MODULE, false, false, false);
        assertTrue(validated.getStatus().getStatus());
        assertFalse(validated.isSetDeploymentId());
        assertEquals(0, deployments().length);
        assertNull(admin().getStatement("T"));

        // add alone records the module as UNDEPLOYED without creating statements.
        AddDeploymentResponse added = addDeployment(MODULE, false, false, true);
        assertTrue(added.getStatus().getStatus());
        assertEquals("UNDEPLOYED", deployments()[0].getState());
        assertNull(admin().getStatement("T"));

        // After this call exactly one deployment is listed, and it carries the new id. The
        // UNDEPLOYED entry added above is no longer in the list.
        AddDeploymentResponse deployed = addDeployment(MODULE, true, true, false);
        assertTrue(deployed.getStatus().getStatus());
        Deployment[] deployments = deployments();
        assertEquals(1, deployments.length);
        assertEquals(deployed.getDeploymentId(), deployments[0].getDeploymentId());
        assertEquals("DEPLOYED", deployments[0].getState());
        assertNotNull(admin().getStatement("T"));
        assertNotNull(admin().getStatement("S"));
    }

    @Test
    public void testAddDeploymentInvalidEPLAndParseError() {
        AddDeploymentResponse invalid = addDeployment("@Name('T') create schema T(a int);\n\nselect nonsense", false, false, false);
        assertTrue(invalid.getMessage(), invalid.getMessage().length() > 0);
        DeployMessageItem item = invalid.getDeployMessageItemsArray(0).getDeployMessageItemArray(0);
        assertEquals("select nonsense", item.getExpression());
        assertEquals(3, item.getLine());
        assertNotNull(item.getMessage());

        // A module declaration placed after a statement is a parse error, coded MODULE_PARSE, and
        // the message quotes the offending text.
        Status status = addDeployment("select * from T;\nmodule late", false, false, false).getStatus();
        assertFalse(status.getStatus());
        assertEquals(ControlBusErrorCode.MODULE_PARSE.toString(), status.getCode());
        assertTrue(status.getMessage(), status.getMessage().contains("module late"));
    }

    @Test
    public void testDeploymentInformationAndDetail() {
        // deploy=true alone both adds and deploys, giving an id that is then listed as DEPLOYED.
        String id = addDeployment(MODULE, false, true, false).getDeploymentId();
        Deployment deployment = deployments()[0];
        assertEquals(id, deployment.getDeploymentId());
        assertEquals("DEPLOYED", deployment.getState());
        Module module = deployment.getModule();
        assertEquals("m1", module.getName());
        // The module URI is echoed from the request, and the text comes back unchanged.
        assertEquals("file:m1.epl", module.getModuleUri());
        assertEquals(MODULE, module.getText());
        assertEquals("other", module.getModuleUses().getUsesArray(0));
        assertEquals("java.util.*", module.getModuleImports().getImportArray(0));

        GetDeploymentDetailResponse detail = detail(id);
        // Deployment items follow the module's statement order: T first, then S.
        assertEquals("T", detail.getResult().getDeploymentDetail().getDeploymentItemArray(0).getStatementName());
        assertEquals("S", detail.getResult().getDeploymentDetail().getDeploymentItemArray(1).getStatementName());
        // An unknown id gives a DEPLOYMENT_NOT_FOUND code and does not throw.
        assertEquals(ControlBusErrorCode.DEPLOYMENT_NOT_FOUND.toString(), detail("nope").getStatus().getCode());
    }

    @Test
    public void testDeployUndeployRemove() {
        // Added but not deployed, then deployed later by id.
        String id = addDeployment(MODULE, false, false, true).getDeploymentId();
        assertTrue(deploy(id).getStatus());
        assertNotNull(admin().getStatement("S"));
        // Undeploy without remove drops the statements but keeps the entry as UNDEPLOYED, so a
        // separate remove is needed.
        assertTrue(undeploy(id, false).getStatus());
        assertNull(admin().getStatement("S"));
        assertEquals("UNDEPLOYED", deployments()[0].getState());
        assertTrue(remove(id).getStatus());
        assertEquals(0, deployments().length);

        id = addDeployment(MODULE, false, true, false).getDeploymentId();
        // Undeploy with remove=true drops both the statements and the entry in one call.
        assertTrue(undeploy(id, true).getStatus());
        assertNull(admin().getStatement("S"));
        assertEquals(0, deployments().length);

        // Each of deploy, undeploy and remove fails for an id that was never issued.
        assertFalse(deploy("nope").getStatus());
        assertFalse(undeploy("nope", false).getStatus());
        assertFalse(remove("nope").getStatus());
    }

    private EPAdministrator admin() {
        return EPServiceProviderManager.getDefaultProvider().getEPAdministrator();
    }

    /**
     * The argument order (autoUndeploy, deploy, add) differs from the order in which the setters
     * are called; callers pass positional booleans.
     */
    private AddDeploymentResponse addDeployment(String text, boolean autoUndeploy, boolean deploy, boolean add) {
        AddDeploymentDocument request = AddDeploymentDocument.Factory.newInstance();
        request.addNewAddDeployment().setModuleText(text);
        request.getAddDeployment().setAutoUndeploy(autoUndeploy);
        request.getAddDeployment().setUri("file:m1.epl");
        request.getAddDeployment().setDeploy(deploy);
        request.getAddDeployment().setAdd(add);
        return client.addDeployment(request).getAddDeploymentResponse();
    }

    private Deployment[] deployments() {
        GetDeploymentInformationDocument request = GetDeploymentInformationDocument.Factory.newInstance();
        request.addNewGetDeploymentInformation();
        return client.getDeploymentInformation(request).getGetDeploymentInformationResponse().getResult().getDeploymentArray();
    }

    private GetDeploymentDetailResponse detail(String id) {
        GetDeploymentDetailDocument request = GetDeploymentDetailDocument.Factory.newInstance();
        request.addNewGetDeploymentDetail().setDeploymentId(id);
        return client.getDeploymentDetail(request).getGetDeploymentDetailResponse();
    }

    private Status deploy(String id) {
        DeployDocument request = DeployDocument.Factory.newInstance();
        request.addNewDeploy().setDeploymentId(id);
        return client.deploy(request).getDeployResponse().getStatus();
    }

    private Status undeploy(String id, boolean remove) {
        UndeployDocument request = UndeployDocument.Factory.newInstance();
        request.addNewUndeploy().setDeploymentId(id);
        request.getUndeploy().setRemove(remove);
        return client.undeploy(request).getUndeployResponse().getStatus();
    }

    private Status remove(String id) {
        RemoveDeploymentDocument request = RemoveDeploymentDocument.Factory.newInstance();
        request.addNewRemoveDeployment().setDeploymentId(id);
        return client.removeDeployment(request).getRemoveDeploymentResponse().getStatus();
    }
}
