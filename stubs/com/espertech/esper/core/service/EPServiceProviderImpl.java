/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.core.service;

import com.espertech.esper.client.EPException;
import com.espertech.esper.client.EPOnDemandPreparedQuery;
import com.espertech.esper.client.EPOnDemandQueryResult;
import com.espertech.esper.client.EPStatement;
import com.espertech.esper.client.EPStatementState;
import com.espertech.esper.client.EPStatementStateListener;
import com.espertech.esper.client.EventBean;
import com.espertech.esper.client.EventType;
import com.espertech.esper.client.dataflow.EPDataFlowRuntime;
import com.espertech.esper.client.deploy.EPDeploymentAdmin;
import com.espertech.esper.client.soda.EPStatementObjectModel;
import com.espertech.esper.client.soda.Expression;
import com.espertech.esper.epl.core.EngineImportService;
import com.espertech.esper.epl.expression.ExprNode;
import com.espertech.esper.epl.metric.MetricReportingServiceSPI;
import com.espertech.esper.epl.named.NamedWindowProcessor;
import com.espertech.esper.epl.named.NamedWindowService;
import com.espertech.esper.epl.variable.VariableReader;
import com.espertech.esper.epl.variable.VariableService;
import com.espertech.esper.event.EventAdapterService;
import com.espertech.esper.filter.FilterHandle;
import com.espertech.esper.filter.FilterServiceListener;
import com.espertech.esper.filter.FilterServiceSPI;
import com.espertech.esper.pattern.EvalFactoryNode;
import com.espertech.esper.schedule.SchedulingService;
import com.espertech.esper.util.UuidGenerator;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;

/**
 * An engine: its services, administrator and runtime, and the statement-state listeners.
 */
public class EPServiceProviderImpl implements EPServiceProviderSPI {
    private static final Log log = LogFactory.getLog(EPServiceProviderImpl.class);

    private final String uri;
    private final EngineImportService engineImportService = new EngineImportService();
    private final SchedulingService schedulingService = new SchedulingService();
    private final EventAdapterService eventAdapterService = new EventAdapterService(engineImportService);
    private final VariableService variableService = new VariableService();
    private final NamedWindowService namedWindowService = new NamedWindowService();
    private final EPServicesContext servicesContext = new EPServicesContext(namedWindowService, schedulingService);
    private final EPAdministratorImpl administrator = new EPAdministratorImpl(this);
    private final EPRuntimeImpl runtime = new EPRuntimeImpl(this);
    private final List<EPStatementStateListener> stateListeners = new CopyOnWriteArrayList<EPStatementStateListener>();
    private volatile boolean destroyed;

    public EPServiceProviderImpl(String uri) {
        this.uri = uri;
    }

    public String getURI() {
        return uri;
    }

    /**
     * This getter and getEPRuntime return their objects even after destroy in this stub; Esper's
     * engine throws EPServiceDestroyedException from both once it has been destroyed.
     */
    public EPAdministratorSPI getEPAdministrator() {
        return administrator;
    }

    public EPRuntimeSPI getEPRuntime() {
        return runtime;
    }

    EPAdministratorImpl getAdministratorImpl() {
        return administrator;
    }

    EPRuntimeImpl getRuntimeImpl() {
        return runtime;
    }

    public void addStatementStateListener(EPStatementStateListener listener) {
        stateListeners.add(listener);
    }

    public void destroy() {
        destroyed = true;
        for (String name : administrator.getStatementNames()) {
            EPStatement statement = administrator.getStatement(name);
            if (statement != null) {
                statement.destroy();
            }
        }
        schedulingService.destroy();
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public EPServicesContext getServicesContext() {
        return servicesContext;
    }

    public StatementContext.Factory getStatementContextFactory() {
        return new StatementContext.Factory();
    }

    public NamedWindowService getNamedWindowService() {
        return namedWindowService;
    }

    public EventAdapterService getEventAdapterService() {
        return eventAdapterService;
    }

    public StatementEventTypeRef getStatementEventTypeRef() {
        return administrator;
    }

    public VariableService getVariableService() {
        return variableService;
    }

    public SchedulingService getSchedulingService() {
        return schedulingService;
    }

    public MetricReportingServiceSPI getMetricReportingService() {
        return runtime;
    }

    public FilterServiceSPI getFilterService() {
        return runtime;
    }

    public EngineImportService getEngineImportService() {
        return engineImportService;
    }

    public SchedulingService getTimeProvider() {
        return schedulingService;
    }

    public ExtensionServicesContext getExtensionServicesContext() {
        return null;
    }

    void fireCreate(EPStatement statement) {
        for (EPStatementStateListener listener : stateListeners) {
            try {
                listener.onStatementCreate(this, statement);
            } catch (RuntimeException ex) {
                log.error("Statement state listener failed: " + ex.getMessage(), ex);
            }
        }
    }

    void fireStateChange(EPStatement statement) {
        for (EPStatementStateListener listener : stateListeners) {
            try {
                listener.onStatementStateChange(this, statement);
            } catch (RuntimeException ex) {
                log.error("Statement state listener failed: " + ex.getMessage(), ex);
            }
        }
    }
}

/**
 * Creates statements from text, keeps the live ones by name in creation order, and compiles patterns and
 * expressions.
 */
class EPAdministratorImpl implements EPAdministratorSPI, EPServiceProviderSPI.StatementEventTypeRef {
    private final EPServiceProviderImpl engine;
    private final Map<String, EPStatementImpl> statements = new LinkedHashMap<String, EPStatementImpl>();
    private final EPDeploymentAdmin deploymentAdmin = new EPDeploymentAdmin(this);

    EPAdministratorImpl(EPServiceProviderImpl engine) {
        this.engine = engine;
    }

    public EPStatement createEPL(String epl, String statementName) {
        return create(epl, statementName, false);
    }

    public EPStatement createPattern(String pattern, String statementName) {
        return create(pattern, statementName, true);
    }

    private EPStatement create(String text, String statementName, boolean isPattern) {
        StatementForm form = new StatementForm(text, isPattern);
        EPStatementImpl statement;
        synchronized (this) {
            String name = statementName != null ? statementName : form.nameAnnotation;
            if (name != null && statements.containsKey(name)) {
                throw new EPException("A statement by name '" + name + "' already exists");
            }
            statement = new EPStatementImpl(engine, name != null ? name : UuidGenerator.generate(), name != null, text, isPattern, form);
            statements.put(statement.getName(), statement);
        }
        engine.fireCreate(statement);
        return statement;
    }

    public synchronized EPStatement getStatement(String name) {
        return statements.get(name);
    }

    public synchronized String[] getStatementNames() {
        return statements.keySet().toArray(new String[0]);
    }

    synchronized void remove(String name) {
        statements.remove(name);
    }

    /**
     * @return the started statements that select or keep events of the type
     */
    synchronized List<EPStatementImpl> getConsumers(String eventTypeName) {
        List<EPStatementImpl> consumers = new ArrayList<EPStatementImpl>();
        for (EPStatementImpl statement : statements.values()) {
            if (eventTypeName.equals(statement.getConsumedTypeName()) && statement.getState() == EPStatementState.STARTED) {
                consumers.add(statement);
            }
        }
        return consumers;
    }

    public synchronized Set<String> getStatementNamesForType(String eventTypeName) {
        Set<String> names = new LinkedHashSet<String>();
        for (EPStatementImpl statement : statements.values()) {
            if (eventTypeName.equals(statement.getConsumedTypeName()) || eventTypeName.equals(statement.getEventType().getName())) {
                names.add(statement.getName());
            }
        }
        return names.isEmpty() ? null : names;
    }

    public EPStatementObjectModel compileEPL(String epl) {
        new StatementForm(epl, false);
        return new EPStatementObjectModel(epl);
    }

    public EvalFactoryNode compilePatternToNode(String pattern) {
        return new StatementForm(pattern, true).pattern;
    }

    public Expression compileExpressionToSODA(String expression) {
        return new Expression(compileExpression(expression).getExpressionText());
    }

    public ExprNode compileExpression(String expression) {
        return new ExprNode(expression);
    }

    public EPDeploymentAdmin getDeploymentAdmin() {
        return deploymentAdmin;
    }
}

/**
 * Hands events to the statements of their type, runs window queries, sets variables, and tells the filter
 * and statement-result listeners.
 */
class EPRuntimeImpl implements EPRuntimeSPI, MetricReportingServiceSPI, FilterServiceSPI {
    private final EPServiceProviderImpl engine;
    private final EPDataFlowRuntime dataFlowRuntime;
    private final AtomicLong numEventsEvaluated = new AtomicLong();
    private final List<FilterServiceListener> filterListeners = new CopyOnWriteArrayList<FilterServiceListener>();
    private final List<StatementResultListener> resultListeners = new CopyOnWriteArrayList<StatementResultListener>();

    EPRuntimeImpl(EPServiceProviderImpl engine) {
        this.engine = engine;
        this.dataFlowRuntime = new EPDataFlowRuntime(engine.getEPAdministrator());
    }

    public void sendEvent(EventBean event) {
        numEventsEvaluated.incrementAndGet();
        List<EPStatementImpl> consumers = engine.getAdministratorImpl().getConsumers(event.getEventType().getName());
        for (FilterServiceListener listener : filterListeners) {
            listener.filtering(event, new ArrayList<FilterHandle>(consumers), null);
        }
        for (EPStatementImpl statement : consumers) {
            statement.process(event);
        }
    }

    public EPOnDemandQueryResult executeQuery(String epl) {
        // The whole trimmed text must be "select * from <name>", so a where clause, projection,
        // aggregation or join is rejected here, unlike Esper, whose on-demand queries accept them
        // against named windows.
        Matcher matcher = StatementForm.SELECT.matcher(epl.trim());
        if (!matcher.matches()) {
            throw new EPException("Expected 'select * from <named window>' [" + epl + "]");
        }
        NamedWindowProcessor processor = engine.getNamedWindowService().getProcessor(matcher.group(1));
        if (processor == null) {
            throw new EPException("Named window '" + matcher.group(1) + "' has not been created");
        }
        return new EPOnDemandQueryResult(processor.getRows(), processor.getNamedWindowType());
    }

    public EPOnDemandPreparedQuery prepareQuery(final String epl) {
        // The stub runs the query once at prepare time only to learn its event type and discards
        // the rows; Esper compiles and validates the query when preparing and reads the window
        // only on execute.
        final EventType eventType = executeQuery(epl).getEventType();
        return new EPOnDemandPreparedQuery() {
            public EPOnDemandQueryResult execute() {
                return executeQuery(epl);
            }

            public EventType getEventType() {
                return eventType;
            }
        };
    }

    public void setVariableValue(String variableName, Object value) {
        engine.getVariableService().setValue(variableName, value);
    }

    public Map<String, Object> getVariableValueAll() {
        return engine.getVariableService().getValues();
    }

    public Class getVariableType(String variableName) {
        VariableReader reader = engine.getVariableService().getReader(variableName);
        return reader == null ? null : reader.getType();
    }

    public Map<String, Class> getVariableTypeAll() {
        return engine.getVariableService().getTypes();
    }

    public long getNumEventsEvaluated() {
        return numEventsEvaluated.get();
    }

    public long getRoutedInternal() {
        return 0;
    }

    public long getRoutedExternal() {
        return 0;
    }

    public EPDataFlowRuntime getDataFlowRuntime() {
        return dataFlowRuntime;
    }

    public void addFilterServiceListener(FilterServiceListener listener) {
        filterListeners.add(listener);
    }

    public void removeFilterServiceListener(FilterServiceListener listener) {
        filterListeners.remove(listener);
    }

    public void addStatementResultListener(StatementResultListener listener) {
        resultListeners.add(listener);
    }

    public void removeStatementResultListener(StatementResultListener listener) {
        resultListeners.remove(listener);
    }

    /**
     * Tells the statement-result listeners of one output batch of a statement.
     */
    void delivered(EventBean[] events, EPStatementImpl statement) {
        for (StatementResultListener listener : resultListeners) {
            listener.update(events, null, statement.getName(), statement, engine);
        }
    }
}
