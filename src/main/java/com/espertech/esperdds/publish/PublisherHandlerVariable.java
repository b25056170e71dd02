/*
 * Publishes a variable's value through a channel publisher. As a VariableChangeCallback registered
 * on the variable number, it queues each change as a one-entry map from the variable name to the
 * new value. On demand, it hands a PublisherHandlerVariableIterateRunnable to the work queue to
 * publish the current value. The iterate config decides in the constructor whether the callback is
 * registered and whether an iteration starts at once for a given activation ID. The optional type
 * description, taken from the variable's definition, is queued only with the first change.
 */
package com.espertech.esperdds.publish;

import com.espertech.esper.core.service.EPServiceProviderSPI;
import com.espertech.esper.epl.variable.VariableChangeCallback;
import com.espertech.esper.epl.variable.VariableReader;
import com.espertech.esper.epl.variable.VariableService;
import com.espertech.esper.schedule.SchedulingService;
import com.espertech.esper.servicexml.Definition;
import com.espertech.esper.servicexml.Target;
import com.espertech.esperdds.controlbus.XMLMapUtil;
import com.espertech.esperdds.spi.resource.LogicalResourceIterate;

import java.util.Collections;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PublisherHandlerVariable extends PublisherHandlerBase implements VariableChangeCallback {
    private static Log log = LogFactory.getLog(PublisherHandlerVariable.class);
    private final VariableService variableService;
    private final VariableReader reader;
    private final int typeId;
    /**
     * Cleared by the first update so that the type description is sent once.
     */
    private boolean publishTypeOnFirstMsg;

    public PublisherHandlerVariable(EPServiceProviderSPI engine, VariableService variableService, VariableReader reader, int typeId, PublisherConcreteResourceVariable concreteResource, SchedulingService schedulingService, ChannelPublisher channelPublisher, boolean publishTypeOnFirstMsg, String activationId, PublisherWorkQueue publisherWorkQueue, LogicalResourceIterate iterateConfig) {
        super(concreteResource, channelPublisher, engine, schedulingService, publisherWorkQueue, iterateConfig);
        this.variableService = variableService;
        this.reader = reader;
        this.typeId = typeId;
        this.publishTypeOnFirstMsg = publishTypeOnFirstMsg;

        if (iterateConfig == null || iterateConfig.isRealtime()) {
            // The callback is keyed by the reader's variable number; destroyMe unregisters the
            // same number under the same condition.
            variableService.registerCallback(reader.getVariableNumber(), this);
        }
        if ((iterateConfig == null || iterateConfig.isIterateNow()) && activationId != null) {
            // Goes through refresh, which submits an iteration carrying this activation ID.
            refresh(activationId);
        }
    }

    public void call() {
        performIterate(null);
    }

    public void destroyMe() {
        try {
            if (getIterateConfig() == null || getIterateConfig().isRealtime()) {
                variableService.unregisterCallback(reader.getVariableNumber(), this);
            }
        }
        catch (RuntimeException ex) {
            // Logged and swallowed so that destroying the handler does not throw.
            log.warn("Error removing listener: " + ex.getMessage(), ex);
        }
    }

    public void update(Object newValue, Object oldValue) {

        // Shared by the type and value publishables of this change.
        long time = getSchedulingService().getTime();

        if (publishTypeOnFirstMsg) {
            publishTypeOnFirstMsg = false;

            Definition def = Definition.Factory.newInstance();
            // The definition comes from the variable reader, and the target from the engine URI
            // and the variable name.
            XMLMapUtil.populateDefinitionVariable(reader, def);
            String definitionXML = def.toString();
            Target target = XMLMapUtil.populateTargetVariable(getEngine().getURI(), reader.getVariableName());
            PublishablePublishType type = new PublishablePublishType(time, null, getConcreteResource(), typeId, definitionXML, target.toString());
            getChannelPublisher().addPublishable(type);
        }

        // make map
        Object published = Collections.singletonMap(reader.getVariableName(), newValue);

        getChannelPublisher().addPublishable(new PublishableVariable(time, null, getConcreteResource(), published));
    }

    /**
     * Returns the priority.
     * @return priority
     */
    public int priority() {
        return 0;
    }

    /**
     * Publisher detected a match and iterates.
     */
    public void matches() {
        performIterate(null);
    }

    /**
     * Refresh for activation ID.
     * @param activationId activation ID
     */
    public void refresh(String activationId) {
        performIterate(activationId);
    }

    private void performIterate(String optionalActivationId) {
        // The runnable gets only the engine URI, which it uses for logging.
        PublisherHandlerVariableIterateRunnable runnable = new PublisherHandlerVariableIterateRunnable(getEngine().getURI(), reader, variableService, getConcreteResource(), getSchedulingService(), getChannelPublisher(), optionalActivationId);
        getPublisherWorkQueue().submit(runnable);
    }
}
