/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.core.service;

import com.espertech.esper.client.EPException;
import com.espertech.esper.client.EPStatementState;
import com.espertech.esper.client.EPStatementSyntaxException;
import com.espertech.esper.client.EventBean;
import com.espertech.esper.client.EventType;
import com.espertech.esper.client.SafeIterator;
import com.espertech.esper.client.UpdateListener;
import com.espertech.esper.client.annotation.Description;
import com.espertech.esper.client.annotation.Name;
import com.espertech.esper.core.service.StatementMetadata.StatementType;
import com.espertech.esper.epl.named.NamedWindowProcessor;
import com.espertech.esper.event.EventTypeSPI;
import com.espertech.esper.filter.FilterHandle;
import com.espertech.esper.pattern.EvalFactoryNode;
import com.espertech.esper.pattern.PatternMatchCallback;
import com.espertech.esper.pattern.PatternStopCallback;
import com.espertech.esper.util.SimpleTypeParser;
import com.espertech.esper.util.SimpleTypeParserFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A statement of one of the recognised forms. Creating it declares what it names (schema type, window,
 * variable, dataflow) and destroying it drops that again. A started select or window receives the events of
 * its type; a started pattern runs its timer; both hand each output to the listeners.
 */
class EPStatementImpl implements EPStatementSPI, FilterHandle {
    private static final Log log = LogFactory.getLog(EPStatementImpl.class);

    private final EPServiceProviderImpl engine;
    private final String name;
    private final boolean nameProvided;
    private final String text;
    private final boolean pattern;
    private final StatementForm form;
    private final EventTypeSPI eventType;
    private final String consumedTypeName;
    private final NamedWindowProcessor window;
    private final List<UpdateListener> listeners = new CopyOnWriteArrayList<UpdateListener>();
    private volatile EPStatementState state = EPStatementState.STARTED;
    private volatile long timeLastStateChange;
    private volatile EventBean lastEvent;
    private PatternStopCallback patternStop;

    /**
     * Declares what the statement names and starts it.
     * @throws EPException when a name it declares is taken or a name it uses is unknown
     */
    EPStatementImpl(EPServiceProviderImpl engine, String name, boolean nameProvided, String text, boolean pattern, StatementForm form) {
        this.engine = engine;
        this.name = name;
        this.nameProvided = nameProvided;
        this.text = text;
        this.pattern = pattern;
        this.form = form;
        Matcher matcher = form.matcher;
        String consumed = null;
        NamedWindowProcessor processor = null;
        Map<String, Class> outputProperties = new LinkedHashMap<String, Class>();
        EventTypeSPI declaredType = null;
        if (form.type == StatementType.CREATE_SCHEMA) {
            Map<String, String> properties = new LinkedHashMap<String, String>();
            for (String property : matcher.group(2).split(",")) {
                String[] nameAndType = property.trim().split("\\s+", 2);
                if (nameAndType.length == 2) {
                    properties.put(nameAndType[0], nameAndType[1]);
                } else if (property.trim().length() != 0) {
                    throw new EPStatementSyntaxException("Expected a property name and type in schema", text);
                }
            }
            declaredType = engine.getEventAdapterService().addMapType(matcher.group(1), properties);
        } else if (form.type == StatementType.SELECT || form.type == StatementType.CREATE_WINDOW) {
            consumed = matcher.group(form.type == StatementType.SELECT ? 1 : 2);
            declaredType = (EventTypeSPI) engine.getEventAdapterService().getExistsTypeByName(consumed);
            if (declaredType == null) {
                throw new EPException("Event type named '" + consumed + "' has not been declared");
            }
            if (form.type == StatementType.CREATE_WINDOW) {
                if (engine.getNamedWindowService().getProcessor(matcher.group(1)) != null) {
                    throw new EPException("A named window by name '" + matcher.group(1) + "' has already been created");
                }
                processor = new NamedWindowProcessor(declaredType, text, name);
                engine.getNamedWindowService().addProcessor(matcher.group(1), processor);
            }
        } else if (form.type == StatementType.CREATE_VARIABLE) {
            Class type = engine.getEngineImportService().resolveType(matcher.group(1));
            String value = matcher.group(3) == null ? "null" : matcher.group(3).trim();
            SimpleTypeParser parser = SimpleTypeParserFactory.getParser(type);
            if (!value.equals("null") && parser == null) {
                throw new EPException("Variable of type '" + matcher.group(1) + "' cannot have an initial value");
            }
            value = value.matches("'.*'|\".*\"") ? value.substring(1, value.length() - 1) : value;
            engine.getVariableService().createVariable(matcher.group(2), type, value.equals("null") ? null : parser.parse(value));
            outputProperties.put(matcher.group(2), type);
        } else if (form.type == StatementType.CREATE_DATAFLOW) {
            if (engine.getEPRuntime().getDataFlowRuntime().getDataFlow(matcher.group(1)) != null) {
                throw new EPException("A dataflow by name '" + matcher.group(1) + "' has already been declared");
            }
            engine.getEPRuntime().getDataFlowRuntime().addDataFlow(matcher.group(1), name);
        }
        this.consumedTypeName = consumed;
        this.window = processor;
        this.eventType = declaredType != null ? declaredType : engine.getEventAdapterService().createAnonymousMapType(name, outputProperties);
        startPattern();
        timeLastStateChange = engine.getSchedulingService().getTime();
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public String getExpressionNoAnnotations() {
        return form.body;
    }

    public boolean isNameProvided() {
        return nameProvided;
    }

    public boolean isPattern() {
        return pattern;
    }

    public EPStatementState getState() {
        return state;
    }

    public boolean isDestroyed() {
        return state == EPStatementState.DESTROYED;
    }

    public long getTimeLastStateChange() {
        return timeLastStateChange;
    }

    public Annotation[] getAnnotations() {
        return form.annotations.clone();
    }

    public StatementMetadata getStatementMetadata() {
        return new StatementMetadata(form.type);
    }

    public EventType getEventType() {
        return eventType;
    }

    /**
     * @return name of the event type the statement selects or keeps, null for other forms
     */
    String getConsumedTypeName() {
        return consumedTypeName;
    }

    public void addListener(UpdateListener listener) {
        listeners.add(listener);
    }

    public void removeListener(UpdateListener listener) {
        listeners.remove(listener);
    }

    public SafeIterator<EventBean> safeIterator() {
        List<EventBean> rows;
        if (window != null) {
            rows = Arrays.asList(window.getRows());
        } else if (form.type == StatementType.CREATE_VARIABLE) {
            String variableName = form.matcher.group(2);
            Object value = engine.getVariableService().getReader(variableName).getValue();
            rows = Collections.singletonList(engine.getEventAdapterService().adapterForMap(Collections.singletonMap(variableName, value), eventType));
        } else {
            rows = lastEvent == null ? Collections.<EventBean>emptyList() : Collections.singletonList(lastEvent);
        }
        final Iterator<EventBean> iterator = rows.iterator();
        return new SafeIterator<EventBean>() {
            public boolean hasNext() {
                return iterator.hasNext();
            }

            public EventBean next() {
                return iterator.next();
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }

            // The stub's safeIterator takes no lock, so close has nothing to release; in Esper a
            // safe iterator holds the statement's lock until close is called.
            public void close() {
            }
        };
    }

    public void start() {
        synchronized (this) {
            if (state != EPStatementState.STOPPED) {
                throw new IllegalStateException("Statement '" + name + "' is " + state + ", it cannot be started");
            }
            startPattern();
            changeState(EPStatementState.STARTED);
        }
        engine.fireStateChange(this);
    }

    public void stop() {
        synchronized (this) {
            if (state != EPStatementState.STARTED) {
                throw new IllegalStateException("Statement '" + name + "' is " + state + ", it cannot be stopped");
            }
            stopPattern();
            changeState(EPStatementState.STOPPED);
        }
        engine.fireStateChange(this);
    }

    public void destroy() {
        synchronized (this) {
            if (state == EPStatementState.DESTROYED) {
                throw new IllegalStateException("Statement '" + name + "' is already destroyed");
            }
            stopPattern();
            Matcher matcher = form.matcher;
            if (form.type == StatementType.CREATE_SCHEMA) {
                engine.getEventAdapterService().removeType(matcher.group(1));
            } else if (form.type == StatementType.CREATE_WINDOW) {
                engine.getNamedWindowService().removeProcessor(matcher.group(1));
            } else if (form.type == StatementType.CREATE_VARIABLE) {
                engine.getVariableService().removeVariable(matcher.group(2));
            } else if (form.type == StatementType.CREATE_DATAFLOW) {
                engine.getEPRuntime().getDataFlowRuntime().removeDataFlow(matcher.group(1));
            }
            changeState(EPStatementState.DESTROYED);
            engine.getAdministratorImpl().remove(name);
        }
        engine.fireStateChange(this);
    }

    /**
     * A started statement keeps the event (window row or last event) and hands it to the listeners.
     */
    void process(EventBean event) {
        if (state != EPStatementState.STARTED) {
            return;
        }
        if (window != null) {
            window.addRow(event);
        } else {
            lastEvent = event;
        }
        deliver(new EventBean[] {event});
    }

    private void deliver(EventBean[] events) {
        for (UpdateListener listener : listeners) {
            try {
                listener.update(events, null);
            } catch (RuntimeException ex) {
                log.error("Listener of statement '" + name + "' failed: " + ex.getMessage(), ex);
            }
        }
        engine.getRuntimeImpl().delivered(events, this);
    }

    private void changeState(EPStatementState newState) {
        state = newState;
        timeLastStateChange = engine.getSchedulingService().getTime();
    }

    private void startPattern() {
        if (form.pattern != null) {
            patternStop = form.pattern.start(engine.getSchedulingService(), new PatternMatchCallback() {
                public void matchFound(Map<String, Object> matchEvent) {
                    EventBean event = engine.getEventAdapterService().adapterForMap(matchEvent, eventType);
                    lastEvent = event;
                    deliver(new EventBean[] {event});
                }
            });
        }
    }

    private void stopPattern() {
        if (patternStop != null) {
            patternStop.stop();
            patternStop = null;
        }
    }
}

/**
 * A statement text split into its leading Name/Description annotations and a body of one recognised form,
 * each form matched by one expression.
 */
class StatementForm {
    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
    private static final Pattern ANNOTATION = Pattern.compile("@(\\w+)\\s*\\(\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|'([^']*)')\\s*\\)\\s*");
    /**
     * Only a timer:interval in msec or sec, with or without a leading every, counts as a pattern
     * in this stub; Esper's pattern language also has event filters, followed-by, boolean
     * operators and other time units.
     */
    private static final Pattern TIMER = Pattern.compile("(every\\s+)?timer:interval\\s*\\(\\s*(\\d+(?:\\.\\d+)?)\\s*(msec|sec)\\s*\\)", FLAGS);
    private static final Pattern SELECT_PATTERN = Pattern.compile("select\\s+\\*\\s+from\\s+pattern\\s*\\[(.*)\\]", FLAGS);
    static final Pattern SELECT = Pattern.compile("select\\s+\\*\\s+from\\s+(\\w+)", FLAGS);
    private static final Map<StatementType, Pattern> FORMS = new LinkedHashMap<StatementType, Pattern>();

    static {
        FORMS.put(StatementType.CREATE_SCHEMA, Pattern.compile("create\\s+schema\\s+(\\w+)\\s*\\((.*)\\)", FLAGS));
        // SELECT must match the whole body, so "select * from Type" with anything after it, such
        // as a where clause, a view or a column list, is a syntax error in this stub; Esper
        // accepts all of these.
        FORMS.put(StatementType.SELECT, SELECT);
        // The optional ".view" after the window name is matched and then dropped, so the window
        // keeps every row it receives; Esper applies the view, so win:length(5) would keep only
        // the last five events.
        FORMS.put(StatementType.CREATE_WINDOW, Pattern.compile("create\\s+window\\s+(\\w+)(?:\\.\\S+)?\\s+as\\s+(\\w+)", FLAGS));
        FORMS.put(StatementType.CREATE_VARIABLE, Pattern.compile("create\\s+variable\\s+([\\w.]+(?:\\[\\])?)\\s+(\\w+)(?:\\s*=\\s*(.+))?", FLAGS));
        FORMS.put(StatementType.CREATE_DATAFLOW, Pattern.compile("create\\s+dataflow\\s+(\\w+)(\\s.*)?", FLAGS));
    }

    final Annotation[] annotations;
    final String nameAnnotation;
    final String body;
    final StatementType type;
    final Matcher matcher;
    final EvalFactoryNode pattern;

    /**
     * @param text statement text
     * @param isPattern true when the body must be a timer pattern, false for an EPL form or
     *                  "select * from pattern[timer pattern]"
     * @throws EPStatementSyntaxException for an annotation other than Name or Description, or a body of no form
     */
    StatementForm(String text, boolean isPattern) {
        String rest = text.trim();
        List<Annotation> found = new ArrayList<Annotation>();
        String nameValue = null;
        for (Matcher anno = ANNOTATION.matcher(rest); anno.lookingAt(); anno = ANNOTATION.matcher(rest)) {
            // A double-quoted value may hold backslash escapes, such as \" and \\.
            String value = anno.group(2) != null ? anno.group(2).replaceAll("\\\\(.)", "$1") : anno.group(3);
            if (anno.group(1).equals("Name")) {
                found.add(new NameText(value));
                nameValue = value;
            } else if (anno.group(1).equals("Description")) {
                found.add(new DescriptionText(value));
            } else {
                // Any annotation other than Name or Description fails the statement in this stub,
                // while Esper also accepts its other built-in annotations, such as @Hint or
                // @Priority, and imported application annotations.
                throw new EPStatementSyntaxException("Unknown annotation '@" + anno.group(1) + "'", text);
            }
            rest = rest.substring(anno.end());
        }
        annotations = found.toArray(new Annotation[0]);
        nameAnnotation = nameValue;
        body = rest;
        StatementType matchedType = null;
        Matcher matched = null;
        String timerText = isPattern ? body : null;
        Matcher selectPattern = SELECT_PATTERN.matcher(body);
        if (!isPattern && selectPattern.matches()) {
            timerText = selectPattern.group(1).trim();
        }
        if (timerText == null) {
            for (Map.Entry<StatementType, Pattern> entry : FORMS.entrySet()) {
                Matcher candidate = entry.getValue().matcher(body);
                if (candidate.matches()) {
                    matchedType = entry.getKey();
                    matched = candidate;
                    break;
                }
            }
        } else {
            Matcher timer = TIMER.matcher(timerText);
            if (timer.matches()) {
                matchedType = StatementType.PATTERN;
                matched = timer;
            }
        }
        if (matchedType == null) {
            throw new EPStatementSyntaxException(isPattern ? "Expected a pattern '[every] timer:interval(N sec)'"
                    : "Expected 'create schema', 'select * from', 'create window', 'create variable', 'create dataflow' or a timer pattern", text);
        }
        type = matchedType;
        matcher = matched;
        pattern = type != StatementType.PATTERN ? null
                : new EvalFactoryNode(matched.group(1) != null, (long) (Double.parseDouble(matched.group(2)) * (matched.group(3).equalsIgnoreCase("sec") ? 1000 : 1)));
    }

    /**
     * An annotation read from text; toString gives the text back.
     */
    abstract static class AnnotationText implements Annotation {
        private final String value;

        AnnotationText(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }

        public String toString() {
            return "@" + annotationType().getSimpleName() + "(\"" + value + "\")";
        }
    }

    static class NameText extends AnnotationText implements Name {
        NameText(String value) {
            super(value);
        }

        public Class<? extends Annotation> annotationType() {
            return Name.class;
        }
    }

    static class DescriptionText extends AnnotationText implements Description {
        DescriptionText(String value) {
            super(value);
        }

        public Class<? extends Annotation> annotationType() {
            return Description.class;
        }
    }
}
