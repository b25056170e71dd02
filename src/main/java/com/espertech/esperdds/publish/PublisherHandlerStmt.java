/*
 * Publishes a statement's output through a channel publisher in two ways. As an UpdateListener, it
 * queues each update as a data publishable. On demand, it hands a
 * PublisherHandlerStmtIterateRunnable to the work queue, which snapshots the statement's rows. The
 * iterate config is read once in the constructor: a null or realtime config registers the
 * listener, and a null or iterate-now config with an activation ID starts an iteration at once.
 * When publishTypeOnFirstMsg is set, the first update also queues a type description ahead of its
 * data and then clears the flag.
 */
package com.espertech.esperdds.publish;

import com.espertech.esper.client.EPStatement;
import com.espertech.esper.client.EventBean;
import com.espertech.esper.client.UpdateListener;
import com.espertech.esper.core.service.EPServiceProviderSPI;
import com.espertech.esper.event.EventTypeSPI;
import com.espertech.esper.schedule.SchedulingService;
import com.espertech.esper.servicexml.Definition;
import com.espertech.esper.servicexml.Target;
import com.espertech.esperdds.controlbus.XMLMapUtil;
import com.espertech.esperdds.spi.io.EventByteSerializer;
import com.espertech.esperdds.spi.resource.LogicalResourceIterate;
import com.espertech.esperdds.util.EventAdapterUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PublisherHandlerStmt extends PublisherHandlerBase implements UpdateListener {
    private static Log log = LogFactory.getLog(PublisherHandlerStmt.class);
    private final EPStatement statement;
    private final int typeId;
    private final EventByteSerializer serializer;
    /**
     * Not final because update clears it after the type has been published once; it is read and
     * written only in update.
     */
    private boolean publishTypeOnFirstMsg;

    public PublisherHandlerStmt(EPServiceProviderSPI engine, EPStatement statement, int typeId, PublisherConcreteResourceStmt concreteResource, EventByteSerializer serializer, SchedulingService schedulingService, ChannelPublisher channelPublisher, boolean publishTypeOnFirstMsg, PublisherWorkQueue publisherWorkQueue, LogicalResourceIterate iterateConfig, String activationId) {
        super(concreteResource, channelPublisher, engine, schedulingService, publisherWorkQueue, iterateConfig);

        this.statement = statement;
        this.typeId = typeId;
        this.serializer = serializer;
        this.publishTypeOnFirstMsg = publishTypeOnFirstMsg;

        if (iterateConfig == null || iterateConfig.isRealtime()) {
            statement.addListener(this);
        }
        // A null activation ID suppresses this initial iteration even when iterate-now is
        // configured.
        if ((iterateConfig == null || iterateConfig.isIterateNow()) && activationId != null) {
            performIterate(activationId);
        }
    }

    public int priority() {
        return 0;
    }

    /**
     * Same as matches: an iteration with no activation ID.
     */
    public void call() {
        performIterate(null);
    }

    public void destroyMe() {
        try {
            // A destroyed statement is left alone, and removal is attempted only under the same
            // realtime condition the constructor used to add the listener.
            if (!statement.isDestroyed()) {
                if (getIterateConfig() == null || getIterateConfig().isRealtime()) {
                    statement.removeListener(this);
                }
            }
        }
        catch (RuntimeException ex) {
            // The failure is logged and swallowed so that destroying the handler does not throw.
            log.warn("Error removing listener: " + ex.getMessage(), ex);
        }
    }

    public EPStatement getStatement() {
        return statement;
    }

    public void update(EventBean[] newData, EventBean[] oldData) {

        // One timestamp is taken, so the type publishable and the data publishable of the same
        // update carry the same time.
        long time = getSchedulingService().getTime();

        if (publishTypeOnFirstMsg) {
            publishTypeOnFirstMsg = false;

            Definition def = Definition.Factory.newInstance();
            // The definition lists the properties of the statement's event type, and the target is
            // built from the engine URI and the statement; both travel as XML strings.
            def.setPropertyArray(EventAdapterUtil.getProperties((EventTypeSPI) statement.getEventType(), false));
            String definitionXML = def.toString();
            Target target = XMLMapUtil.populateTargetStmt(getEngine().getURI(), statement);
            PublishablePublishType type = new PublishablePublishType(time, null, getConcreteResource(), typeId, definitionXML, target.toString());
            // Queued before the data publishable of this update, so the type description precedes
            // the first data on the channel publisher.
            getChannelPublisher().addPublishable(type);
        }
        // Both new and old rows are handed over as they are; the serializer renders them later.
        getChannelPublisher().addPublishable(new PublishableStmtData(time, null, getConcreteResource(), newData, oldData, serializer));
    }

    /**
     * Publisher detected a match and iterates.
     */
    public void matches() {
        performIterate(null);
    }

    /**
     * Refresh for activation ID.
     *
     * @param activationId activation ID
     */
    public void refresh(String activationId) {
        performIterate(activationId);
    }

    /**
     * A new runnable is built per call, so each iteration starts with its own first-run state.
     */
    private void performIterate(String optionalActivationId) {
        PublisherHandlerStmtIterateRunnable runnable = new PublisherHandlerStmtIterateRunnable(getEngine(), statement, getConcreteResource(), serializer, getSchedulingService(), getChannelPublisher(), optionalActivationId);
        getPublisherWorkQueue().submit(runnable);
    }
}
