/*
 * Static helpers that copy engine and publisher objects into service XML objects: variables,
 * manifests, targets, statement details, deployments, simulations and statistics. The populate and
 * map helpers write into a destination the caller already holds, while the populateTarget methods
 * create a fresh Target through its factory and return it. populateTargetStmt adds a statement
 * target and detail and fills the detail through populate. The class keeps no state besides its
 * logger.
 */
package com.espertech.esperdds.controlbus;

import com.espertech.esper.client.EPStatement;
import com.espertech.esper.client.annotation.Description;
import com.espertech.esper.client.deploy.DeploymentInformation;
import com.espertech.esper.core.service.EPStatementSPI;
import com.espertech.esper.epl.variable.VariableReader;
import com.espertech.esper.event.EventTypeSPI;
import com.espertech.esper.servicexml.Definition;
import com.espertech.esper.servicexml.Deployment;
import com.espertech.esper.servicexml.Format;
import com.espertech.esper.servicexml.Header;
import com.espertech.esper.servicexml.Manifest;
import com.espertech.esper.servicexml.Module;
import com.espertech.esper.servicexml.ModuleImports;
import com.espertech.esper.servicexml.ModuleUses;
import com.espertech.esper.servicexml.OnDemandQueryTarget;
import com.espertech.esper.servicexml.Property;
import com.espertech.esper.servicexml.SimulationEntry;
import com.espertech.esper.servicexml.StatementDetail;
import com.espertech.esper.servicexml.StatementTarget;
import com.espertech.esper.servicexml.StatsItem;
import com.espertech.esper.servicexml.Target;
import com.espertech.esper.servicexml.VariableTarget;
import com.espertech.esperdds.publish.PublisherLogicalResourceOnDemandQuery;
import com.espertech.esperdds.publish.PublisherResourceManifest;
import com.espertech.esperdds.publish.PublisherStatisticRecord;
import com.espertech.esperdds.sim.SimulationDesc;
import com.espertech.esperdds.util.EventAdapterUtil;

import java.lang.annotation.Annotation;
import java.util.Calendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility to map engine and publisher objects onto service XML objects.
 */
public class XMLMapUtil {
    private static Log log = LogFactory.getLog(XMLMapUtil.class);

    /**
     * Each call adds one new property with the variable name and simple type name, e.g. Long for
     * java.lang.Long. Fragment fields are set only for variables that carry an event type, with
     * fragmentIsIndexed true when the variable type is an array.
     */
    public static void populateDefinitionVariable(VariableReader variable, Definition configDef) {
        Property property = configDef.addNewProperty();

        property.setName(variable.getVariableName());
        property.setType(variable.getType().getSimpleName());
        if (variable.getEventType() != null)
        {
            property.setFragmentTypeName(variable.getEventType().getName());
            property.setFragmentTypeUnd(variable.getEventType().getUnderlyingType().toString());
            property.setFragmentIsIndexed(variable.getType().isArray());
        }
    }

    /**
     * Type id and format are copied only when present; definition and target are passed through as
     * they are.
     */
    public static void populate(PublisherResourceManifest mani, Manifest manifest)
    {
        if (mani.getTypeId() != null)
        {
            manifest.setTypeId(mani.getTypeId());
        }
        manifest.setDefinition(mani.getTypeDefinition());
        manifest.setTarget(mani.getTarget());

        if (mani.getFormat() != null) {
            Format format = manifest.addNewFormat();
            format.setType(mani.getFormat().getXMLFormatEnum());
        }
    }

    /**
     * Builds a target describing an on-demand query from the engine URI, the row limit and the
     * query text.
     */
    public static Target populateTargetOnDemand(PublisherLogicalResourceOnDemandQuery published) {
        Target target = Target.Factory.newInstance();
        OnDemandQueryTarget odqTarget = target.addNewOnDemandQueryTarget();
        odqTarget.setEngineUri(published.getEngine().getURI());
        odqTarget.setMaxRows(published.getMaxRows());
        odqTarget.setQuery(published.getQuery());
        return target;
    }

    /**
     * Builds a variable target from the engine URI and variable name alone, with no engine lookup.
     */
    public static Target populateTargetVariable(String engineURI, String variableName) {
        Target target = Target.Factory.newInstance();
        VariableTarget variableTarget = target.addNewVariableTarget();
        variableTarget.setEngineUri(engineURI);
        variableTarget.setVariableName(variableName);
        return target;
    }

    /**
     * Wraps a new statement detail in a statement target and fills it through populate, so it
     * carries the same fields as a detail built directly.
     */
    public static Target populateTargetStmt(String engineURI, EPStatement stmt) {
        Target target = Target.Factory.newInstance();
        StatementTarget stmtTarget = target.addNewStatementTarget();
        StatementDetail stmtDetail = stmtTarget.addNewStatementDetail();
        populate(engineURI, stmt, stmtDetail);
        return target;
    }

    /**
     * Copies the statement's text, name, state, type, annotations and output property definition.
     * The engineURI argument is stored in the engine URI field.
     */
    public static void populate(String engineURI, EPStatement stmt, StatementDetail destDetail) {
        destDetail.setEngineUri(engineURI);
        destDetail.setExpression(stmt.getText());
        destDetail.setName(stmt.getName());
        // Turns the last state change time in milliseconds into a Calendar in the default time
        // zone, which the XML field takes.
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(stmt.getTimeLastStateChange());
        destDetail.setLastChangeState(time);
        destDetail.setPattern(stmt.isPattern());
        destDetail.setState(stmt.getState().toString());

        // Scans all annotations; if several Description annotations appear the last one wins, and
        // with none the description stays unset.
        String description = null;
        if (stmt.getAnnotations() != null) {
            for (Annotation anno : stmt.getAnnotations()) {
                if (anno instanceof Description) {
                    description = ((Description) anno).value();
                }
            }
        }
        if (description != null) {
            destDetail.setDescription(description);
        }
        // The cast needs the statement to be an EPStatementSPI; any other EPStatement
        // implementation throws ClassCastException here.
        EPStatementSPI spi = (EPStatementSPI) stmt;
        destDetail.setType(spi.getStatementMetadata().getStatementType().toString());
        // Every annotation, Description included, is also recorded as its toString text.
        if (stmt.getAnnotations() != null) {
            for (Annotation annotation : stmt.getAnnotations()) {
                com.espertech.esper.servicexml.Annotation destAnno = destDetail.addNewAnnotation();
                destAnno.setToString(annotation.toString());
            }
        }
        // Properties of the statement's output event type become the definition's property array.
        EventTypeSPI stmtEventType = (EventTypeSPI) stmt.getEventType();
        com.espertech.esper.servicexml.Definition def = destDetail.addNewDefinition();
        Property[] propertySet = EventAdapterUtil.getProperties(stmtEventType, false);
        def.setPropertyArray(propertySet);
    }

    /**
     * Copies the deployment dates, id and state, then adds one module element whose archive, text,
     * name, URI and user object are each set only when non-null.
     */
    public static void map(DeploymentInformation source, Deployment dest) {
        dest.setAddedDate(source.getAddedDate());
        dest.setLastUpdateDate(source.getLastUpdateDate());
        dest.setDeploymentId(source.getDeploymentId());
        dest.setState(source.getState().toString());

        Module destModule = dest.addNewModule();
        if (source.getModule().getArchiveName() != null)
        {
            destModule.setArchive(source.getModule().getArchiveName());
        }
        if (source.getModule().getModuleText() != null)
        {
            destModule.setText(source.getModule().getModuleText());
        }
        if (source.getModule().getName() != null)
        {
            destModule.setName(source.getModule().getName());
        }
        if (source.getModule().getUri() != null)
        {
            destModule.setModuleUri(source.getModule().getUri());
        }
        // A user object whose toString throws leaves the field unset; the error is logged at debug
        // level and mapping continues.
        if (source.getModule().getUserObject() != null)
        {
            try
            {
                destModule.setUserObject(source.getModule().getUserObject().toString());
            }
            catch (RuntimeException ex)
            {
                // ignore
                log.debug("Error in rendering user object toString: " + ex.getMessage(), ex);
            }
        }

        // Imports and uses get a container element only when the list is non-empty, so an empty
        // list and null both yield no element.
        if ((source.getModule().getImports() != null) &&
            (source.getModule().getImports().size() != 0))
        {
            ModuleImports imports = destModule.addNewModuleImports();
            for (String importItem : source.getModule().getImports())
            {
                imports.addImport(importItem);
            }
        }
        if ((source.getModule().getUses() != null) &&
            (source.getModule().getUses().size() != 0))
        {
            ModuleUses uses = destModule.addNewModuleUses();
            for (String usesItem : source.getModule().getUses())
            {
                uses.addUses(usesItem);
            }
        }
    }

    /**
     * Name, description and loop flag go into a new header; the id and state are set on the entry
     * itself.
     */
    public static void mapSimulation(SimulationDesc source, SimulationEntry dest)
    {
        Header header = dest.addNewHeader();
        header.setDescription(source.getDescription());
        header.setName(source.getName());
        header.setLoop(source.isLoop());
        dest.setSimulationId(source.getSimulationId());
        dest.setState(source.getState());
    }

    /**
     * Counters are copied one to one; the record time in milliseconds becomes a Calendar as in the
     * statement detail mapping.
     */
    public static void mapStats(PublisherStatisticRecord source, StatsItem dest)
    {
        dest.setNumRow(source.getNumRow());
        dest.setNumBytes(source.getNumBytes());
        dest.setNumEvents(source.getNumEvents());
        dest.setNumManifests(source.getNumManifests());
        dest.setNumMsgs(source.getNumMsgs());

        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(source.getTime());
        dest.setTime(time);
    }
}
