/*
 * Common base for publisher handlers that hold a concrete resource, a channel publisher, an
 * engine, a scheduling service, a work queue and optional iteration settings. When the settings
 * carry a non-blank pattern, the constructor compiles it against the engine and starts it with
 * this handler as the match indicator, so subclasses receive pattern matches through matches().
 * destroy stops that pattern, if one is running, and then calls the subclass's destroyMe.
 */
package com.espertech.esperdds.publish;

import com.espertech.esper.core.service.EPServiceProviderSPI;
import com.espertech.esper.pattern.PatternStopCallback;
import com.espertech.esper.schedule.SchedulingService;
import com.espertech.esperdds.schedule.PublishScheduleHandle;
import com.espertech.esperdds.spi.resource.LogicalResourceIterate;
import com.espertech.esperdds.util.PatternCompileUtil;
import com.espertech.esperdds.util.PatternExternalContext;
import com.espertech.esperdds.util.PatternMatchIndicator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class PublisherHandlerBase implements PublisherHandler, PublishScheduleHandle, PublisherHandlerRefreshable, PatternMatchIndicator
{
    private static Log log = LogFactory.getLog(PublisherHandlerBase.class);

    private final PublisherConcreteResource concreteResource;
    private final ChannelPublisher channelPublisher;
    private final EPServiceProviderSPI engine;
    private final SchedulingService schedulingService;
    private final PublisherWorkQueue publisherWorkQueue;
    private final LogicalResourceIterate iterateConfig;
    private final PatternExternalContext patternCompiled;
    /**
     * Not final because destroy sets it to null after stopping the pattern. It also stays null
     * when no pattern is configured or when starting the pattern failed.
     */
    private PatternStopCallback patternStopCallback;

    public PublisherHandlerBase(PublisherConcreteResource concreteResource, ChannelPublisher channelPublisher, EPServiceProviderSPI engine, SchedulingService schedulingService, PublisherWorkQueue publisherWorkQueue, LogicalResourceIterate iterateConfig) {
        this.concreteResource = concreteResource;
        this.channelPublisher = channelPublisher;
        this.engine = engine;
        this.schedulingService = schedulingService;
        this.publisherWorkQueue = publisherWorkQueue;
        this.iterateConfig = iterateConfig;

        // A null config, a null pattern or a whitespace-only pattern means no timed iteration:
        // patternCompiled stays null and no pattern is started.
        if (iterateConfig == null || iterateConfig.getIteratePattern() == null || iterateConfig.getIteratePattern().trim().length() == 0) {
            patternCompiled = null;
            return;
        }

        // start pattern
        try {
            // A compile failure is fatal. It is logged and rethrown, so the constructor fails
            // instead of producing a handler with a pattern that did not compile.
            patternCompiled = PatternCompileUtil.compilePattern(engine, iterateConfig.getIteratePattern(), this);
        }
        catch (Exception ex) {
            String message = "Error compiling time-pattern expression for controlling statement iterator, expression '" + iterateConfig.getIteratePattern() + "': " + ex.getMessage();
            log.error(message, ex);
            throw new RuntimeException(message, ex);
        }

        try {
            // Unlike a compile error, a start failure is only logged. Construction completes with
            // patternStopCallback still null, so destroy has nothing to stop.
            patternStopCallback = PatternCompileUtil.startPattern(patternCompiled, this);
        }
        catch (Exception ex) {
            String message = "Error starting time-pattern expression for controlling statement iterator, expression '" + iterateConfig.getIteratePattern() + "': " + ex.getMessage();
            log.error(message, ex);
        }
    }

    /**
     * Subclass hook for releasing its own resources. destroy calls it after the pattern has been
     * stopped.
     */
    public abstract void destroyMe();

    public void destroy() {
        try {
            if (patternStopCallback != null) {
                patternStopCallback.stop();
                patternStopCallback = null;
            }
        }
        catch (RuntimeException ex) {
            log.warn("Error destroying pattern callback: " + ex.getMessage(), ex);
        }

        destroyMe();
    }

    public PublisherConcreteResource getConcreteResource() {
        return concreteResource;
    }

    public ChannelPublisher getChannelPublisher() {
        return channelPublisher;
    }

    public EPServiceProviderSPI getEngine() {
        return engine;
    }

    public SchedulingService getSchedulingService() {
        return schedulingService;
    }

    public PublisherWorkQueue getPublisherWorkQueue() {
        return publisherWorkQueue;
    }

    public LogicalResourceIterate getIterateConfig() {
        return iterateConfig;
    }

    public PatternExternalContext getPatternCompiled() {
        return patternCompiled;
    }

    public PatternStopCallback getPatternStopCallback() {
        return patternStopCallback;
    }
}
