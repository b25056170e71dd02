/*
 * Manages what one channel publishes onto its JMS topic: single statements, statement sets chosen
 * by a filter expression, engine metrics, on-demand queries and variables. Callers first call
 * addPublished, which caches type information in concreteTypes and records a logical entry under
 * the caller's resource id. They then call startPublished, which creates or reuses a concrete
 * handler in concreteResources; starting an id that was never added throws. Concrete entries are
 * shared by every logical resource with the same key and hold the resource ids using them, so
 * removePublished destroys a handler only when its last id is gone. The concreteResources map is
 * the same instance the ChannelPublisher holds, and one EngineStateListener per engine, which is
 * handed this service, tracks statement creation and destruction.
 */
package com.espertech.esperdds.publish;

import com.espertech.esper.client.EPServiceProvider;
import com.espertech.esper.client.EPStatement;
import com.espertech.esper.client.EventType;
import com.espertech.esper.core.service.EPServiceProviderSPI;
import com.espertech.esper.core.service.EPStatementSPI;
import com.espertech.esper.epl.expression.ExprNode;
import com.espertech.esper.event.EventTypeSPI;
import com.espertech.esper.servicexml.Definition;
import com.espertech.esper.servicexml.EngineResourceType;
import com.espertech.esper.servicexml.EngineTarget;
import com.espertech.esper.servicexml.Target;
import com.espertech.esperdds.client.config.Channel;
import com.espertech.esperdds.controlbus.XMLMapUtil;
import com.espertech.esperdds.event.DeliveryMetricEvent;
import com.espertech.esperdds.event.EngineMetricEvent;
import com.espertech.esperdds.event.FilterMetricEvent;
import com.espertech.esperdds.jms.JMSConnectionContext;
import com.espertech.esperdds.schedule.PublishScheduleHandle;
import com.espertech.esperdds.schedule.PublishScheduleService;
import com.espertech.esperdds.spi.io.EventByteSerializer;
import com.espertech.esperdds.spi.resource.LogicalResourceIterate;
import com.espertech.esperdds.util.EventAdapterUtil;
import com.espertech.esperdds.util.GeneralExpressionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Not synchronized: all maps are plain HashMaps that are read and written by the public methods
 * and shared with the channel publisher, so callers must not call these methods concurrently from
 * several threads.
 */
public class ChannelPublisherService {
    private static Log log = LogFactory.getLog(ChannelPublisherService.class);

    /**
     * Handed to engine-metric handlers and engine state listeners, and used in removePublished to
     * unschedule engine-metric publishers.
     */
    private final PublishScheduleService scheduleService;

    /**
     * Allocates a new type id for each new statement, on-demand query and variable type;
     * engine-metric types use fixed ids instead.
     */
    private final ChannelTypeIdMgr channelTypeIdMgr;

    /**
     * Owns the JMS sender for this channel's topic and reads concreteResources directly, so
     * entries must be put into that map before a handler produces output.
     */
    private final ChannelPublisher channelPublisher;

    // Publish spec entries, published event types: unique by engine + statement name or engine + resource type
    private final Map<PublisherConcreteResource, PublisherEntryConcrete> concreteResources;

    /**
     * Cached type information, keyed by engine URI plus statement name, engine URI plus query, or
     * engine URI plus variable name. Engine-metric types are keyed by the metric type alone.
     * Entries survive removePublished and are dropped only in handleStatementDestroyed, for
     * statement types.
     */
    private final Map<PublisherConcreteType, PublisherEntryType> concreteTypes;

    /**
     * Logical entries keyed by the caller's resource id. Each entry records the concrete resources
     * it currently uses, so removal and refresh can reach the shared handlers.
     */
    private final Map<Integer, PublisherEntryLogical> logicalResources;

    /**
     * One listener per engine URI, created lazily and registered with that engine once; it holds
     * create interests for filtered statement sets and destroy interests per statement name.
     */
    private final Map<String, EngineStateListener> engineStateListeners;

    /**
     * Passed to every statement, on-demand query and variable handler; engine-metric handlers do
     * not receive it.
     */
    private final PublisherWorkQueue publisherWorkQueue;

    /**
     * Builds the sender and publisher for a single channel; the maps start empty and are filled
     * only through addPublished and startPublished.
     */
    public ChannelPublisherService(JMSConnectionContext jmsContext, Channel channel, ChannelTypeIdMgr channelTypeIdMgr, PublishScheduleService scheduleService, PublisherWorkQueue publisherWorkQueue) {
        this.channelTypeIdMgr = channelTypeIdMgr;
        this.scheduleService = scheduleService;
        this.publisherWorkQueue = publisherWorkQueue;
        this.concreteResources = new HashMap<PublisherConcreteResource, PublisherEntryConcrete>();
        this.concreteTypes = new HashMap<PublisherConcreteType, PublisherEntryType>();
        this.logicalResources = new HashMap<Integer, PublisherEntryLogical>();
        this.engineStateListeners = new HashMap<String, EngineStateListener>();

        // The topic comes from the channel's JMS configuration, and every descriptor returned by
        // addPublished reports this same topic.
        PublisherJMSSender publisherJMSSender = new PublisherJMSSender(jmsContext, channel.getJms().getTopicName());
        // concreteResources is passed by reference, so entries this service later puts into or
        // removes from the map are immediately visible to the publisher.
        channelPublisher = new ChannelPublisher(channel, publisherJMSSender, concreteResources, scheduleService);
    }

    public String getTopicName() {
        return channelPublisher.getTopicName();
    }

    /**
     * Delegates shutdown to the channel publisher only; the maps and engine listener registrations
     * are not touched here.
     */
    public void destroy() {
        channelPublisher.destroy();
    }

    public PublisherStatisticRecord getStatsTotals() {
        return channelPublisher.getStatisticTotal();
    }

    public List<PublisherStatisticRecord> getStatsLast10() {
        return channelPublisher.getStatisticsLast10();
    }

    /**
     * Re-reads every concrete resource of one logical resource under the given activation id. An
     * unknown id, meaning removed or never added, is only logged.
     */
    public void refresh(int resourceId, String activationId) {
        PublisherEntryLogical entry = logicalResources.get(resourceId);
        if (entry == null) {
            log.debug("Resource id " + resourceId + " refresh did not complete, the publisher is stopped");
            return;
        }

        // A resource id can map to several concrete resources, one per matching statement for
        // filtered sets, so each is refreshed separately.
        for (PublisherConcreteResource concrete : entry.getConcreteResources()) {
            PublisherEntryConcrete entryConcrete = concreteResources.get(concrete);
            if (entryConcrete == null) {
                log.debug("Resource id " + resourceId + " refresh not completed, concrete publisher resource " + concrete + " has no entry");
                continue;
            }
            // Only handlers that implement PublisherHandlerRefreshable can be refreshed; others
            // are skipped with a debug message instead of failing the whole refresh.
            if (!(entryConcrete.getPhysicalPublisher() instanceof PublisherHandlerRefreshable)) {
                log.debug("Resource id " + resourceId + " refresh not allowed, concrete publisher resource " + concrete + " not refreshable");
                continue;
            }

            PublisherHandlerRefreshable refreshable = (PublisherHandlerRefreshable) entryConcrete.getPhysicalPublisher();
            refreshable.refresh(activationId);
        }
    }

    /**
     * First phase of publishing: finds or creates the type entry for the resource and records a
     * logical entry, but starts no handler. The returned descriptor carries the topic and, except
     * for filtered statement sets, a manifest with type id, format, definition and target.
     */
    public PublisherResourceDescriptor addPublished(int resourceId, PublisherLogicalResource published) {

        PublisherEntryType type;
        // The type lookup runs before the duplicate-id check below, so a repeated call may still
        // create a type entry for a new key.
        if (published instanceof PublisherLogicalResourceStatement) {
            PublisherLogicalResourceStatement stmt = (PublisherLogicalResourceStatement) published;
            type = addPublishedInternalStmt(stmt.getEngine(), stmt.getStmt());
        } else if (published instanceof PublisherLogicalResourceEngine) {
            type = addPublishedInternalEngine((PublisherLogicalResourceEngine) published, resourceId, this.channelPublisher);
        } else if (published instanceof PublisherLogicalResourceFilteredStatements) {
            // A filtered set has no single manifest; its statements get their types when they are
            // started or created.
            type = null; // all statements have individual types
        } else if (published instanceof PublisherLogicalResourceOnDemandQuery) {
            type = addPublishedInternalOnDemand((PublisherLogicalResourceOnDemandQuery) published, resourceId, this.channelPublisher);
        } else if (published instanceof PublisherLogicalResourceVariable) {
            type = addPublishedInternalVariable((PublisherLogicalResourceVariable) published, resourceId, this.channelPublisher);
        } else {
            // Any other subtype is rejected before any map is changed.
            throw new RuntimeException("Unknown publishable received of type '" + published.getClass() + "'");
        }

        PublisherResourceManifest optionalManifest = null;
        if (type != null) {
            optionalManifest = new PublisherResourceManifest(type.getTypeId(), type.getFormat(), type.getDefinition(), type.getTarget());
        }
        PublisherResourceDescriptor resourceDesc = new PublisherResourceDescriptor(channelPublisher.getTopicName(), optionalManifest);

        // Built before the duplicate check; on a repeated id this entry is discarded.
        PublisherEntryLogical logical = new PublisherEntryLogical(published, resourceDesc, this.channelPublisher);
        // A repeated resource id keeps the first logical entry and returns its original
        // descriptor, so the second published object is ignored.
        if (logicalResources.containsKey(resourceId)) {
            log.warn("Publisher already aware of logical resource '" + published + "'");
            return logicalResources.get(resourceId).getPublisherResourceDesc();

        } else {
            logicalResources.put(resourceId, logical);
        }
        return resourceDesc;
    }

    /**
     * Second phase: requires a preceding addPublished with the same id, else throws. The
     * activation id, when given, triggers an immediate first read for statements, on-demand
     * queries and variables. The stale callback is stored only for single statements.
     */
    public void startPublished(int resourceId, String optionalActivationId, PublisherStaleCallback staleCallback) {
        PublisherEntryLogical logical = logicalResources.get(resourceId);
        if (logical == null) {
            throw new RuntimeException("Logical resource '" + resourceId + "' is not known to publisher");
        }

        PublisherLogicalResource published = logical.getLogicalResource();
        if (published instanceof PublisherLogicalResourceStatement) {
            startPublishedInternalStmt(logical, (PublisherLogicalResourceStatement) published, resourceId, optionalActivationId, staleCallback, this.channelPublisher);
        } else if (published instanceof PublisherLogicalResourceEngine) {
            startPublishedInternalEngine(logical, (PublisherLogicalResourceEngine) published, resourceId, this.channelPublisher);
        } else if (published instanceof PublisherLogicalResourceFilteredStatements) {
            startPublishedInternalStmtSet(logical, (PublisherLogicalResourceFilteredStatements) published, resourceId, this.channelPublisher);
        } else if (published instanceof PublisherLogicalResourceOnDemandQuery) {
            startPublishedInternalOnDemand(logical, (PublisherLogicalResourceOnDemandQuery) published, resourceId, optionalActivationId, this.channelPublisher);
        } else if (published instanceof PublisherLogicalResourceVariable) {
            startPublishedInternalVariable(logical, (PublisherLogicalResourceVariable) published, resourceId, optionalActivationId, this.channelPublisher);
        } else {
            throw new RuntimeException("Unknown publishable received of type '" + published.getClass() + "'");
        }
    }

    /**
     * Undoes startPublished and addPublished for one id. Filter create interest is removed first
     * so no newly created statement gets attached. The logical entry is then removed, and each
     * concrete entry loses this id. A handler is destroyed only once no id uses it.
     */
    public void removePublished(int resourceId) {
        PublisherEntryLogical logicalEntry = logicalResources.get(resourceId);
        if (logicalEntry == null) {
            log.warn("Unknown logical entry provided to publisher for resource id " + resourceId);
            return;
        }

        // remove interests
        if (logicalEntry.getLogicalResource() instanceof PublisherLogicalResourceFilteredStatements) {
            PublisherLogicalResourceFilteredStatements filter = (PublisherLogicalResourceFilteredStatements) logicalEntry.getLogicalResource();
            EngineStateListener listener = engineStateListeners.get(filter.getEngine().getURI());
            if (listener != null) {
                listener.removeCreateInterest(resourceId);
            }
        }

        // Removed before the concrete cleanup, so even if a cast below fails the id is no longer
        // known to refresh or startPublished.
        logicalResources.remove(resourceId);
        // A logical entry that was added but never started has an empty concrete set and needs no
        // further cleanup.
        if (logicalEntry.getConcreteResources().isEmpty()) {
            return;
        }
        for (PublisherConcreteResource concreteResource : logicalEntry.getConcreteResources()) {
            PublisherEntryConcrete concreteEntry = concreteResources.get(concreteResource);
            if (concreteEntry == null) {
                log.warn("Unknown concrete resource entry provided to publisher for resource id " + resourceId + " resource " + concreteResource);
                continue;
            }
            // Concrete entries are reference-counted by resource id; for example, ids 7 and 9 on
            // the same statement key leave 9 after removing 7, and the handler stays alive.
            concreteEntry.removeResourceId(resourceId);

            // Statement concretes come from both the single-statement and the filtered-set paths,
            // and both registered a destroy interest per statement name.
            if (concreteResource instanceof PublisherConcreteResourceStmt) {
                PublisherConcreteResourceStmt concreteStmt = (PublisherConcreteResourceStmt) concreteResource;

                // remove destroy interest
                EngineStateListener listener = engineStateListeners.get(concreteStmt.getEngineURI());
                if (listener != null) {
                    listener.removeDestroyInterest(concreteStmt.getStatementName(), resourceId);
                }

                // Last user gone: the handler is destroyed and the key removed, so the channel
                // publisher stops seeing this resource.
                if (concreteEntry.getResourceIds().length == 0) {
                    PublisherHandler publisherHandler = (PublisherHandler) concreteEntry.getPhysicalPublisher();
                    publisherHandler.destroy();
                    concreteResources.remove(concreteResource);
                }
            } else if (concreteResource instanceof PublisherConcreteResourceEngine) {
                if (concreteEntry.getResourceIds().length == 0) {
                    // The engine-metrics publisher object must be both a schedule handle and a
                    // PublisherHandler; it is unscheduled first so the schedule service does not
                    // invoke a destroyed handler.
                    PublishScheduleHandle scheduleHandle = (PublishScheduleHandle) concreteEntry.getPhysicalPublisher();
                    scheduleService.remove(scheduleHandle);

                    PublisherHandler handler = (PublisherHandler) concreteEntry.getPhysicalPublisher();
                    handler.destroy();

                    concreteResources.remove(concreteResource);
                }
            } else if (concreteResource instanceof PublisherConcreteResourceVariable || concreteResource instanceof PublisherConcreteResourceOnDemandQuery) {
                // Variable and on-demand handlers have no schedule handle here, so destroy alone
                // releases them.
                if (concreteEntry.getResourceIds().length == 0) {
                    PublisherHandler handler = (PublisherHandler) concreteEntry.getPhysicalPublisher();
                    handler.destroy();
                    concreteResources.remove(concreteResource);
                }
            } else {
                // An unrecognized concrete type is logged and its entry stays in
                // concreteResources.
                log.error("Unknown concrete resource '" + concreteResource.getClass().getName() + "'");
            }
        }
    }

    /**
     * Returns the cached type for engine URI plus statement name, or creates one with a new type
     * id. The definition comes from the statement's event type properties, and the format is
     * ETFBAS. Because the cache key ignores the event type, a statement keeps its type id until
     * handleStatementDestroyed drops the key.
     */
    private PublisherEntryType addPublishedInternalStmt(EPServiceProviderSPI engine, EPStatementSPI stmt) {
        PublisherConcreteType concreteTypeKey = new PublisherConcreteTypeStmt(engine.getURI(), stmt.getName());
        PublisherEntryType typeEntry = concreteTypes.get(concreteTypeKey);
        if (typeEntry != null) {
            return typeEntry;
        }

        int typeId = channelTypeIdMgr.getNewTypeId();
        Definition def = Definition.Factory.newInstance();
        def.setPropertyArray(EventAdapterUtil.getProperties((EventTypeSPI) stmt.getEventType(), false));
        Target target = XMLMapUtil.populateTargetStmt(engine.getURI(), stmt);
        typeEntry = new PublisherEntryType(typeId, PublisherFormatEnum.ETFBAS, def, target);
        concreteTypes.put(concreteTypeKey, typeEntry);
        return typeEntry;
    }

    /**
     * Keyed by engine URI and query text only; max rows and iterate settings are not part of the
     * type key, so concrete query resources that differ only in those share one type and type id.
     */
    private PublisherEntryType addPublishedInternalOnDemand(PublisherLogicalResourceOnDemandQuery published, int resourceId, ChannelPublisher channelPublisher) {
        PublisherConcreteTypeOnDemandQuery typeKey = new PublisherConcreteTypeOnDemandQuery(published.getEngine().getURI(), published.getQuery());
        PublisherEntryType typeEntry = concreteTypes.get(typeKey);
        if (typeEntry != null) {
            return typeEntry;
        } else {
            int typeId = channelTypeIdMgr.getNewTypeId();
            EventType eventType = published.getPreparedQuery().getEventType();
            Target target = XMLMapUtil.populateTargetOnDemand(published);
            Definition def = Definition.Factory.newInstance();
            def.setPropertyArray(EventAdapterUtil.getProperties((EventTypeSPI) published.getPreparedQuery().getEventType(), false));

            typeEntry = new PublisherEntryType(typeId, PublisherFormatEnum.ETFBAS, def, target);
            concreteTypes.put(typeKey, typeEntry);
            return typeEntry;
        }
    }

    /**
     * Reuses a running handler when engine, query, max rows and iterate all match; then only the
     * resource id is added and no refresh is issued for the activation id. Otherwise it requires
     * the type entry from addPublished and builds a new query handler.
     */
    private void startPublishedInternalOnDemand(PublisherEntryLogical logical, PublisherLogicalResourceOnDemandQuery published, int resourceId, String optionalActivationId, ChannelPublisher channelPublisher) {
        PublisherConcreteResourceOnDemandQuery concrete = new PublisherConcreteResourceOnDemandQuery(published.getEngine().getURI(), published.getQuery(), published.getMaxRows(), published.getIterate());
        PublisherEntryConcrete entry = concreteResources.get(concrete);
        if (entry != null) {
            entry.addResourceId(resourceId);
            // A query resource always maps to exactly one concrete resource, so the logical
            // entry's set is replaced rather than extended.
            logical.setConcreteResources(Collections.<PublisherConcreteResource>singleton(concrete));
            return;
        }

        PublisherConcreteTypeOnDemandQuery concreteTypeKey = new PublisherConcreteTypeOnDemandQuery(published.getEngine().getURI(), published.getQuery());
        PublisherEntryType entryType = concreteTypes.get(concreteTypeKey);
        if (entryType == null) {
            // Reached when startPublished runs without a matching addPublished type entry.
            throw new RuntimeException("No type information was found and the type information provided earlier may be outdated, please re-subscribe");
        }
        EventType eventType = published.getPreparedQuery().getEventType();
        EventByteSerializer serializer = new EventByteSerializer(eventType);
        // The handler serializes rows with the prepared query's event type, so the definition in
        // the earlier manifest and the bytes on the wire come from the same type.
        PublisherHandlerOnDemandQuery queryHandler = new PublisherHandlerOnDemandQuery(
                published.getEngine(), published.getPreparedQuery(), published.getQuery(), concrete, serializer, published.getEngine().getSchedulingService(),
                channelPublisher, publisherWorkQueue, published.getIterate(), null);
        entry = new PublisherEntryConcrete(resourceId, entryType, queryHandler);
        concreteResources.put(concrete, entry);
        refreshOnStart(queryHandler, published.getIterate(), optionalActivationId);

        logical.setConcreteResources(Collections.<PublisherConcreteResource>singleton(concrete));
    }

    /**
     * Starts one statement publisher per statement that currently matches the filter, then
     * registers a create interest so statements created later can be attached through the engine
     * listener.
     */
    private void startPublishedInternalStmtSet(PublisherEntryLogical logical, PublisherLogicalResourceFilteredStatements published, int resourceId, ChannelPublisher channelPublisher) {

        Set<PublisherConcreteResource> concreteStatements = new HashSet<PublisherConcreteResource>();

        // Ensures the engine has a listener before any destroy interest is added to it.
        EngineStateListener engineStateListener = getAssertEngineStateListener(published.getEngine());

        // Statement names whose lookup returns null are skipped, so only statements that still
        // resolve are evaluated against the filter.
        for (String stmtName : published.getEngine().getEPAdministrator().getStatementNames()) {
            EPStatementSPI stmt = (EPStatementSPI) published.getEngine().getEPAdministrator().getStatement(stmtName);
            if (stmt == null) {
                continue;
            }
            if (GeneralExpressionUtil.evaluateStatement(published.getFilter(), stmt)) {
                // The type must exist before handleStartRTStatement, which throws when it finds no
                // type entry.
                PublisherEntryType entryType = addPublishedInternalStmt(published.getEngine(), stmt);
                // Started with no iterate and no activation id, so no immediate read happens;
                // publishTypeInfo is true here, unlike the single-statement path.
                PublisherConcreteResourceStmt concrete = handleStartRTStatement(published.getEngine(), stmt, null, resourceId, null, true, channelPublisher);
                concreteStatements.add(concrete);

                // register destroy interest
                engineStateListener.addDestroyInterest(stmt.getName(), resourceId);
            }
        }

        // register created interest
        engineStateListener.addCreateInterest(resourceId, published.getFilter());

        // A mutable HashSet is stored because handleStatementCreated and handleStatementDestroyed
        // add and remove statement keys later.
        logical.setConcreteResources(concreteStatements);
    }

    /**
     * Returns the single listener for an engine URI, creating it, storing it and registering it as
     * a statement state listener with the engine on first use only. Later calls for the same URI
     * return the stored instance, so the engine never gets a second registration.
     */
    private EngineStateListener getAssertEngineStateListener(EPServiceProvider engine) {
        EngineStateListener existing = engineStateListeners.get(engine.getURI());
        if (existing != null) {
            return existing;
        }
        existing = new EngineStateListener(scheduleService, this);
        engineStateListeners.put(engine.getURI(), existing);
        engine.addStatementStateListener(existing);
        return existing;
    }

    /**
     * Keyed by engine URI and variable name; uses the SERIALIZED format and a definition filled
     * from the variable reader, with a new type id from the type id manager.
     */
    private PublisherEntryType addPublishedInternalVariable(PublisherLogicalResourceVariable published, int resourceId, ChannelPublisher channelPublisher) {
        PublisherConcreteTypeVariable typeKey = new PublisherConcreteTypeVariable(published.getEngine().getURI(), published.getVariableName());
        PublisherEntryType typeEntry = concreteTypes.get(typeKey);
        if (typeEntry != null) {
            return typeEntry;
        } else {
            EPServiceProvider engine = published.getEngine();
            int typeId = channelTypeIdMgr.getNewTypeId();
            Definition def = Definition.Factory.newInstance();
            XMLMapUtil.populateDefinitionVariable(published.getReader(), def);
            Target target = XMLMapUtil.populateTargetVariable(published.getEngine().getURI(), published.getVariableName());
            typeEntry = new PublisherEntryType(typeId, PublisherFormatEnum.SERIALIZED, def, target);
            concreteTypes.put(typeKey, typeEntry);
            return typeEntry;
        }
    }

    /**
     * Reuses a handler with the same engine, variable and iterate setting. On reuse, a given
     * activation id with no iterate or immediate iteration refreshes the shared handler, so the
     * new subscriber receives the current value.
     */
    private void startPublishedInternalVariable(PublisherEntryLogical logical, PublisherLogicalResourceVariable published, int resourceId, String optionalActivationId, ChannelPublisher channelPublisher) {
        PublisherConcreteResourceVariable concrete = new PublisherConcreteResourceVariable(published.getEngine().getURI(), published.getVariableName(), published.getIterate());
        PublisherEntryConcrete entry = concreteResources.get(concrete);
        if (entry != null) {
            entry.addResourceId(resourceId);
            if ((published.getIterate() == null || published.getIterate().isIterateNow()) && optionalActivationId != null) {
                // The cast assumes every variable entry's publisher is refreshable, which holds
                // for entries created below with PublisherHandlerVariable.
                PublisherHandlerRefreshable refreshable = (PublisherHandlerRefreshable) entry.getPhysicalPublisher();
                refreshable.refresh(optionalActivationId);
            }
            logical.setConcreteResources(Collections.<PublisherConcreteResource>singleton(concrete));
            return;
        }

        PublisherConcreteTypeVariable concreteTypeKey = new PublisherConcreteTypeVariable(published.getEngine().getURI(), published.getVariableName());
        PublisherEntryType entryType = concreteTypes.get(concreteTypeKey);
        if (entryType == null) {
            // The variable type must have been cached by addPublished for the same engine and
            // variable name.
            throw new RuntimeException("No type information was found and the type information provided earlier may be outdated, please re-subscribe");
        }

        // The handler gets the type id from the cached entry, so the data it publishes carries the
        // id announced in the manifest.
        PublisherHandlerVariable handler = new PublisherHandlerVariable(published.getEngine(), published.getEngine().getVariableService(), published.getReader(), entryType.getTypeId(), concrete, published.getEngine().getSchedulingService(), channelPublisher, false, null, publisherWorkQueue, published.getIterate());
        entry = new PublisherEntryConcrete(resourceId, entryType, handler);
        concreteResources.put(concrete, entry);
        refreshOnStart(handler, published.getIterate(), optionalActivationId);

        logical.setConcreteResources(Collections.<PublisherConcreteResource>singleton(concrete));
    }

    /**
     * Engine metric types use fixed type ids rather than ids from the type id manager, and the
     * cache key holds only the metric type. So once a type is cached, its target keeps the engine
     * URI of the first engine that published that metric type.
     */
    private PublisherEntryType addPublishedInternalEngine(PublisherLogicalResourceEngine published, int resourceId, ChannelPublisher channelPublisher) {
        PublisherConcreteTypeEngine typeKey = new PublisherConcreteTypeEngine(published.getType());
        PublisherEntryType typeEntry = concreteTypes.get(typeKey);
        if (typeEntry != null) {
            return typeEntry;
        }

        Definition def = getMetricsDefinition(published.getType());
        int typeId;
        // Any metric type other than ENGINEMETRICS and FILTERMETRICS falls through to the
        // delivery-metrics id.
        if (published.getType() == EngineResourceType.ENGINEMETRICS) {
            typeId = PublisherTypeEnum.ENGINE_METRICS.getTypeId();
        } else if (published.getType() == EngineResourceType.FILTERMETRICS) {
            typeId = PublisherTypeEnum.FILTER_METRICS.getTypeId();
        } else {
            typeId = PublisherTypeEnum.DELIVERY_METRICS.getTypeId();
        }

        Target target = getMetricsTarget(published.getEngine().getURI(), published.getType());

        typeEntry = new PublisherEntryType(typeId, PublisherFormatEnum.SERIALIZED, def, target);
        concreteTypes.put(typeKey, typeEntry);
        return typeEntry;
    }

    /**
     * One handler per engine URI and metric type; a second subscriber only adds its resource id.
     * Metric handlers take the schedule service instead of an activation id, so no immediate
     * refresh happens here.
     */
    private void startPublishedInternalEngine(PublisherEntryLogical logical, PublisherLogicalResourceEngine published, int resourceId, ChannelPublisher channelPublisher) {

        PublisherConcreteResourceEngine concrete = new PublisherConcreteResourceEngine(published.getEngine().getURI(), published.getType());
        PublisherEntryConcrete entry = concreteResources.get(concrete);
        if (entry != null) {
            entry.addResourceId(resourceId);
            logical.setConcreteResources(Collections.<PublisherConcreteResource>singleton(concrete));
            return;
        }

        PublisherConcreteTypeEngine concreteTypeKey = new PublisherConcreteTypeEngine(published.getType());
        PublisherEntryType entryType = concreteTypes.get(concreteTypeKey);
        if (entryType == null) {
            throw new RuntimeException("No type information was found and the type information provided earlier may be outdated, please re-subscribe");
        }

        Object publisherObject;
        // Same three-way choice as the type id; all other types get a delivery-metrics handler.
        if (published.getType() == EngineResourceType.ENGINEMETRICS) {
            publisherObject = new PublisherHandlerEngineMetrics(concrete, channelPublisher, published.getEngine(), scheduleService);
        } else if (published.getType() == EngineResourceType.FILTERMETRICS) {
            publisherObject = new PublisherHandlerFilterMetrics(concrete, channelPublisher, published.getEngine(), scheduleService);
        } else {
            publisherObject = new PublisherHandlerDeliveryMetrics(concrete, channelPublisher, published.getEngine(), scheduleService);
        }
        entry = new PublisherEntryConcrete(resourceId, entryType, publisherObject);
        concreteResources.put(concrete, entry);

        logical.setConcreteResources(Collections.<PublisherConcreteResource>singleton(concrete));
    }

    /**
     * Target naming the engine URI and metric type, used both for cached types and for manifests.
     */
    private Target getMetricsTarget(String uri, EngineResourceType.Enum type) {
        Target target = Target.Factory.newInstance();
        EngineTarget engineTarget = target.addNewEngineTarget();
        engineTarget.setEngineUri(uri);
        engineTarget.setType(type);
        return target;
    }

    /**
     * Property definitions come from the metric event classes; the else branch covers delivery
     * metrics and any other type.
     */
    private Definition getMetricsDefinition(EngineResourceType.Enum type) {
        Definition def = Definition.Factory.newInstance();
        if (type == EngineResourceType.ENGINEMETRICS) {
            def.setPropertyArray(EventAdapterUtil.getProperties(EngineMetricEvent.class, false));
        } else if (type == EngineResourceType.FILTERMETRICS) {
            def.setPropertyArray(EventAdapterUtil.getProperties(FilterMetricEvent.class, false));
        } else {
            def.setPropertyArray(EventAdapterUtil.getProperties(DeliveryMetricEvent.class, false));
        }
        return def;
    }

    /**
     * Attaches a newly created statement to a filtered-set resource: caches or reuses its type,
     * starts or reuses its statement handler with publishTypeInfo true and no activation id, and
     * adds the statement key to the logical entry's concrete set. A resource id that is no longer
     * known is only logged.
     */
    public void handleStatementCreated(int resourceId, EPServiceProviderSPI engine, EPStatementSPI stmt) {
        log.debug("Processing statement created for resource id " + resourceId + " statement " + stmt.getName());

        // The statement has been created
        PublisherEntryLogical logical = this.logicalResources.get(resourceId);
        if (logical == null) {
            log.warn("Unknown logical resource id " + resourceId + " encountered, not adding statement");
            return;
        }

        // handle create of type
        addPublishedInternalStmt(engine, stmt);

        // start statement
        PublisherConcreteResourceStmt concrete = handleStartRTStatement(engine, stmt, null, resourceId, null, true, logical.getChannelPublisher());
        // Requires a mutable concrete set; filtered-set entries store a HashSet.
        logical.getConcreteResources().add(concrete);
    }

    /**
     * Detaches a destroyed statement from one resource id. The statement's cached type is removed,
     * the id is released from its concrete entry, and the logical entry's stale callback is
     * notified.
     */
    public void handleStatementDestroyed(int resourceId, EPServiceProvider engine, EPStatementSPI stmt) {
        log.debug("Processing statement destroyed for resource id " + resourceId + " statement " + stmt.getName());

        // handle destroy of type
        PublisherConcreteTypeStmt stmtTypeKey = new PublisherConcreteTypeStmt(engine.getURI(), stmt.getName());
        // Removed before the logical lookup, so it happens even for unknown ids; a statement
        // re-created under the same name then gets a new type id, and starting with the old type
        // info hits the exception in handleStartRTStatement.
        concreteTypes.remove(stmtTypeKey);

        // The statement has been destroyed of which we hold interest
        PublisherEntryLogical logical = this.logicalResources.get(resourceId);
        if (logical == null) {
            log.warn("Unknown logical resource id " + resourceId + " encountered, not removing statement subscription");
            return;
        }

        // Looks up the key with a null iterate, the same value the filtered-set path uses when
        // starting statements.
        PublisherConcreteResourceStmt concreteKey = new PublisherConcreteResourceStmt(engine.getURI(), stmt.getName(), null);
        PublisherEntryConcrete concrete = concreteResources.get(concreteKey);
        if (concrete != null) {
            concrete.removeResourceId(resourceId);
            // When no ids remain the key leaves the map, so the channel publisher no longer finds
            // the resource.
            if (concrete.getResourceIds().length == 0) {
                concreteResources.remove(concreteKey);
            }
        }
        logical.getConcreteResources().remove(concreteKey);
        // In this class only the single-statement start path stores a stale callback, so
        // filtered-set entries normally skip this.
        if (logical.getOptionalStaleCallback() != null) {
            logical.getOptionalStaleCallback().stale();
        }
    }

    /**
     * Builds manifests for a logical resource without changing any map or allocating type ids:
     * type id and format are left null, and only definition and target are filled, the same way
     * the add paths compute them.
     */
    public PublisherResourceManifest[] getPhysicalManifests(PublisherLogicalResource publisherLogicalResource) {
        if (publisherLogicalResource instanceof PublisherLogicalResourceStatement) {
            PublisherLogicalResourceStatement stmt = (PublisherLogicalResourceStatement) publisherLogicalResource;

            Target target = XMLMapUtil.populateTargetStmt(stmt.getEngine().getURI(), stmt.getStmt());
            Definition def = Definition.Factory.newInstance();
            def.setPropertyArray(EventAdapterUtil.getProperties((EventTypeSPI) stmt.getStmt().getEventType(), false));
            return new PublisherResourceManifest[]{new PublisherResourceManifest(null, null, def, target)};
        } else if (publisherLogicalResource instanceof PublisherLogicalResourceEngine) {
            PublisherLogicalResourceEngine engine = (PublisherLogicalResourceEngine) publisherLogicalResource;
            Target target = getMetricsTarget(engine.getEngine().getURI(), engine.getType());
            Definition def = getMetricsDefinition(engine.getType());
            return new PublisherResourceManifest[]{new PublisherResourceManifest(null, null, def, target)};
        } else if (publisherLogicalResource instanceof PublisherLogicalResourceFilteredStatements) {
            PublisherLogicalResourceFilteredStatements filter = (PublisherLogicalResourceFilteredStatements) publisherLogicalResource;
            // Statements come sorted by name, so the cap below always selects the alphabetically
            // first ones.
            List<EPStatement> statements = getStatements(filter.getEngine(), filter.getFilter());
            PublisherResourceManifest[] manifests;
            // At most ten manifests are returned; for example, 13 matching statements give 10
            // manifests, and 4 give 4.
            if (statements.size() > 10) {
                manifests = new PublisherResourceManifest[10];
            } else {
                manifests = new PublisherResourceManifest[statements.size()];
            }
            for (int i = 0; i < manifests.length; i++) {
                Target target = XMLMapUtil.populateTargetStmt(filter.getEngine().getURI(), statements.get(i));
                Definition def = Definition.Factory.newInstance();
                def.setPropertyArray(EventAdapterUtil.getProperties((EventTypeSPI) statements.get(i).getEventType(), false));
                manifests[i] = new PublisherResourceManifest(null, null, def, target);
            }
            return manifests;
        } else if (publisherLogicalResource instanceof PublisherLogicalResourceOnDemandQuery) {
            PublisherLogicalResourceOnDemandQuery ondemand = (PublisherLogicalResourceOnDemandQuery) publisherLogicalResource;
            Target target = XMLMapUtil.populateTargetOnDemand(ondemand);
            Definition def = Definition.Factory.newInstance();
            def.setPropertyArray(EventAdapterUtil.getProperties((EventTypeSPI) ondemand.getPreparedQuery().getEventType(), false));
            return new PublisherResourceManifest[]{new PublisherResourceManifest(null, null, def, target)};
        }else if (publisherLogicalResource instanceof PublisherLogicalResourceVariable) {
            PublisherLogicalResourceVariable variable = (PublisherLogicalResourceVariable) publisherLogicalResource;
            Target target = XMLMapUtil.populateTargetVariable(variable.getEngine().getURI(), variable.getVariableName());
            Definition def = Definition.Factory.newInstance();
            XMLMapUtil.populateDefinitionVariable(variable.getReader(), def);
            return new PublisherResourceManifest[]{new PublisherResourceManifest(null, null, def, target)};
        } else {
            throw new RuntimeException("Unknown publisher logical resource '" + publisherLogicalResource + "'");
        }
    }

    /**
     * Collects statements that still resolve and match the filter, sorted by name with
     * String.compareTo so repeated calls return the same order.
     */
    private static List<EPStatement> getStatements(EPServiceProvider engine, ExprNode filter) {
        List<EPStatement> statements = new ArrayList<EPStatement>();
        for (String stmtName : engine.getEPAdministrator().getStatementNames()) {
            EPStatementSPI stmt = (EPStatementSPI) engine.getEPAdministrator().getStatement(stmtName);
            if (stmt == null) {
                continue;
            }
            if (GeneralExpressionUtil.evaluateStatement(filter, stmt)) {
                statements.add(stmt);
            }
        }
        Collections.sort(statements, new Comparator<EPStatement>() {
            public int compare(EPStatement o1, EPStatement o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
        return statements;
    }

    /**
     * A missing stale callback is only logged and the subscription still starts. The statement
     * handler is started with the caller's iterate and activation id, and a destroy interest is
     * registered so handleStatementDestroyed can report staleness.
     */
    private void startPublishedInternalStmt(PublisherEntryLogical logicalEntry, PublisherLogicalResourceStatement published, int resourceId, String optionalActivationId, PublisherStaleCallback staleCallback, ChannelPublisher channelPublisher) {
        if (staleCallback == null) {
            log.error("No stale callback provided for statement subscription, one is required");
        }

        PublisherConcreteResourceStmt concrete = handleStartRTStatement(published.getEngine(), published.getStmt(), published.getIterate(), resourceId, optionalActivationId, false, channelPublisher);
        // A fresh HashSet so later statement events can modify the logical entry's concrete
        // resources.
        Set<PublisherConcreteResource> concreteSet = new HashSet<PublisherConcreteResource>();
        concreteSet.add(concrete);

        // register destroy interest
        EngineStateListener engineStateListener = getAssertEngineStateListener(published.getEngine());
        engineStateListener.addDestroyInterest(published.getStmt().getName(), resourceId);

        // Stored on the logical entry so handleStatementDestroyed can call it when the statement
        // goes away.
        logicalEntry.setOptionalStaleCallback(staleCallback);
        logicalEntry.setConcreteResources(concreteSet);
    }

    /**
     * Finds or creates the concrete statement publisher for engine URI, statement name and iterate
     * setting. On reuse the resource id is added and, with an activation id and no iterate or
     * immediate iteration, the shared handler is refreshed. A new handler needs the cached
     * statement type, and its type id ties published data to the manifest.
     */
    private PublisherConcreteResourceStmt handleStartRTStatement(EPServiceProviderSPI engine, EPStatementSPI stmt, LogicalResourceIterate iterate, int resourceId, String optionalActivationId, boolean publishTypeInfo, ChannelPublisher channelPublisher) {
        PublisherConcreteResourceStmt concreteKey = new PublisherConcreteResourceStmt(engine.getURI(), stmt.getName(), iterate);
        PublisherEntryConcrete entry = this.concreteResources.get(concreteKey);
        if (entry != null) {
            entry.addResourceId(resourceId);
            // Same refresh rule as refreshOnStart, applied to an already-running handler so a late
            // subscriber still gets an initial read.
            if ((iterate == null || iterate.isIterateNow()) && optionalActivationId != null) {
                PublisherHandlerRefreshable refreshable = (PublisherHandlerRefreshable) entry.getPhysicalPublisher();
                refreshable.refresh(optionalActivationId);
            }
            return concreteKey;
        }

        // get type
        PublisherConcreteTypeStmt concreteTypeKey = new PublisherConcreteTypeStmt(engine.getURI(), stmt.getName());
        PublisherEntryType entryType = concreteTypes.get(concreteTypeKey);
        if (entryType == null) {
            // Happens when the statement was destroyed after its type was handed out, since
            // handleStatementDestroyed drops the type key.
            throw new RuntimeException("No type information was found and the type information provided earlier may be outdated, please re-subscribe (was the statement destroyed and re-created?)");
        }
        int typeId = entryType.getTypeId();

        EventType eventType = stmt.getEventType();
        // The serializer is built from the statement's current event type, which is also what the
        // cached definition was derived from.
        EventByteSerializer serializer = new EventByteSerializer(eventType);
        PublisherHandlerStmt handler = new PublisherHandlerStmt(engine, stmt, typeId, concreteKey, serializer, engine.getSchedulingService(), channelPublisher, publishTypeInfo, publisherWorkQueue, iterate, null);

        Definition def = Definition.Factory.newInstance();
        def.setPropertyArray(EventAdapterUtil.getProperties((EventTypeSPI) stmt.getEventType(), false));

        entry = new PublisherEntryConcrete(resourceId, entryType, handler);
        // The entry is registered before refreshOnStart runs, which the refresh rule depends on.
        concreteResources.put(concreteKey, entry);
        refreshOnStart(handler, iterate, optionalActivationId);
        return concreteKey;
    }

    /**
     * The first read of a new handler, when iteration is absent or immediate and an activation id is given.
     * Called only once the entry is registered: the channel publisher drops rows of unregistered resources.
     */
    private void refreshOnStart(PublisherHandlerRefreshable handler, LogicalResourceIterate iterate, String optionalActivationId) {
        if ((iterate == null || iterate.isIterateNow()) && optionalActivationId != null) {
            handler.refresh(optionalActivationId);
        }
    }
}
