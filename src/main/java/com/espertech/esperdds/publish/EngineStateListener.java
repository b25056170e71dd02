/*
 * Turns statement lifecycle callbacks from the engine into deferred work on the publish schedule.
 * Create interests pair a resource id with a filter expression. When a newly created statement
 * satisfies a filter, the id is remembered under the statement name and a zero-delay handle is
 * scheduled to call handleStatementCreated. When a statement with remembered ids is destroyed, its
 * ids are removed and one handle per id calls handleStatementDestroyed. All methods synchronize on
 * the listener, so both maps are touched only under its monitor.
 */
package com.espertech.esperdds.publish;

import com.espertech.esper.client.EPServiceProvider;
import com.espertech.esper.client.EPStatement;
import com.espertech.esper.client.EPStatementStateListener;
import com.espertech.esper.core.service.EPServiceProviderSPI;
import com.espertech.esper.core.service.EPStatementSPI;
import com.espertech.esper.epl.expression.ExprNode;
import com.espertech.esperdds.schedule.PublishScheduleHandle;
import com.espertech.esperdds.schedule.PublishScheduleService;
import com.espertech.esperdds.util.GeneralExpressionUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Listens to statement-state changes and, if registering interest for a statement or destroying of interest due to
 * statement destroy, enqueues the state-change action to the publish schedule.
 */
public class EngineStateListener implements EPStatementStateListener {
    private static Log log = LogFactory.getLog(EngineStateListener.class);

    private final PublishScheduleService schedule;
    private final ChannelPublisherService publisherService;
    /**
     * Resource id to the filter a newly created statement must pass. There is one filter per id; a
     * later add for the same id replaces it.
     */
    private final Map<Integer, ExprNode> resourceFiltersCreate;
    /**
     * Statement name to the resource ids to notify on destroy. It is filled both by explicit
     * registration and by matching create filters.
     */
    private final Map<String, Set<Integer>> statementInterests;

    public EngineStateListener(PublishScheduleService schedule, ChannelPublisherService publisherService) {
        this.schedule = schedule;
        this.publisherService = publisherService;
        this.resourceFiltersCreate = new HashMap<Integer, ExprNode>();
        this.statementInterests = new HashMap<String, Set<Integer>>();
    }

    public synchronized void addCreateInterest(int resourceId, ExprNode filter) {
        resourceFiltersCreate.put(resourceId, filter);
    }

    public synchronized void removeCreateInterest(int resourceId) {
        resourceFiltersCreate.remove(resourceId);
    }

    public synchronized void addDestroyInterest(String statementName, int resourceId) {
        Set<Integer> resources = statementInterests.get(statementName);
        if (resources == null) {
            resources = new HashSet<Integer>();
            statementInterests.put(statementName, resources);
        }
        // The ids are kept in a set, so registering the same pair twice leaves one entry and
        // yields one destroy notification.
        resources.add(resourceId);
    }

    public synchronized void removeDestroyInterest(String statementName, int resourceId) {
        Set<Integer> resources = statementInterests.get(statementName);
        if (resources == null) {
            return;
        }
        resources.remove(resourceId);
        // Empty sets are dropped, so the map holds only statements that still have interest.
        if (resources.isEmpty()) {
            statementInterests.remove(statementName);
        }
    }

    public synchronized void onStatementCreate(final EPServiceProvider epServiceProvider, final EPStatement epStatement) {
        for (Map.Entry<Integer, ExprNode> entry : resourceFiltersCreate.entrySet()) {
            // Statements failing a filter are skipped. One statement may match several filters and
            // gets one scheduled handle per match.
            if (!GeneralExpressionUtil.evaluateStatement(entry.getValue(), epStatement)) {
                continue;
            }

            final int resourceId = entry.getKey();

            // Recording the match here makes the later destroy of this statement notify the same
            // resource id.
            Set<Integer> resources = statementInterests.get(epStatement.getName());
            if (resources == null) {
                resources = new HashSet<Integer>();
                statementInterests.put(epStatement.getName(), resources);
            }
            resources.add(resourceId);

            // The engine callback only schedules the work; the schedule runs it later at delay 0
            // and priority 0. The provider and statement are cast to their SPI types only when the
            // handle runs.
            schedule.add(0, new PublishScheduleHandle() {
                public int priority() {
                    return 0;
                }

                public void call() {
                    publisherService.handleStatementCreated(resourceId, (EPServiceProviderSPI) epServiceProvider, (EPStatementSPI) epStatement);
                }
            });
        }
    }

    public synchronized void onStatementStateChange(final EPServiceProvider epServiceProvider, final EPStatement epStatement) {
        // Only the destroyed state matters; other state changes return without touching the maps.
        if (!epStatement.isDestroyed()) {
            return;
        }

        // The ids are removed rather than read, so a second destroy callback for the same name
        // finds nothing and schedules nothing.
        Set<Integer> resourceIds = statementInterests.remove(epStatement.getName());
        if ((resourceIds != null) && (!resourceIds.isEmpty())) {
            for (final int resourceId : resourceIds) {
                schedule.add(0, new PublishScheduleHandle() {
                    public int priority() {
                        return 0;
                    }

                    public void call() {
                        publisherService.handleStatementDestroyed(resourceId, epServiceProvider, (EPStatementSPI) epStatement);
                    }
                });
            }
        }
    }
}
