/*
 * Publishes the current value of one variable as a one-entry map from name to value, queued as a
 * single publishable with the optional activation ID. It runs on the publisher work queue,
 * separately from any change callbacks.
 */
package com.espertech.esperdds.publish;

import com.espertech.esper.epl.variable.VariableReader;
import com.espertech.esper.epl.variable.VariableService;
import com.espertech.esper.schedule.SchedulingService;

import java.util.Collections;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PublisherHandlerVariableIterateRunnable implements Runnable {
    private static Log log = LogFactory.getLog(PublisherHandlerVariableIterateRunnable.class);

    private final String engineURI;
    private final VariableReader variableReader;
    private final VariableService variableService;
    private final PublisherConcreteResource concreteResource;
    private final SchedulingService schedulingService;
    private final ChannelPublisher channelPublisher;
    private final String optionalActivationId;

    public PublisherHandlerVariableIterateRunnable(String engineURI, VariableReader variableReader, VariableService variableService, PublisherConcreteResource concreteResource, SchedulingService schedulingService, ChannelPublisher channelPublisher, String optionalActivationId) {
        this.engineURI = engineURI;
        this.variableReader = variableReader;
        this.variableService = variableService;
        this.concreteResource = concreteResource;
        this.schedulingService = schedulingService;
        this.channelPublisher = channelPublisher;
        this.optionalActivationId = optionalActivationId;
    }

    public void run() {
        if (log.isDebugEnabled()) {
            log.debug("Iterating engine URI " + engineURI + " variable '" + variableReader.getVariableName() + "'");
        }
        // Called before getValue so that the read below uses the variable version current on this
        // worker thread at this point.
        variableService.setLocalVersion();
        long time = schedulingService.getTime();

        // make map
        Object published = Collections.singletonMap(variableReader.getVariableName(), variableReader.getValue());

        channelPublisher.addPublishable(new PublishableVariable(time, optionalActivationId, concreteResource, published));
    }
}
