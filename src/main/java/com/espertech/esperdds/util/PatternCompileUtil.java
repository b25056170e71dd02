/*
 * Compiles pattern text into a standalone pattern and starts it against the engine, so a callback
 * reports matches. compilePattern parses the text, builds a statement context under a freshly
 * generated id, compiles the pattern spec in it and places the result under a new root factory
 * node. It returns all of these in a PatternExternalContext. startPattern takes that context,
 * builds the pattern and agent-instance contexts around it, instantiates the root node and starts
 * it. It returns the stop callback that ends matching.
 */
package com.espertech.esperdds.util;

import com.espertech.esper.core.context.util.AgentInstanceContext;
import com.espertech.esper.core.context.util.EPStatementAgentInstanceHandle;
import com.espertech.esper.core.service.EPAdministratorSPI;
import com.espertech.esper.core.service.EPServiceProviderSPI;
import com.espertech.esper.core.service.StatementAgentInstanceFilterVersion;
import com.espertech.esper.core.service.StatementContext;
import com.espertech.esper.epl.expression.ExprValidationException;
import com.espertech.esper.epl.spec.PatternStreamSpecCompiled;
import com.espertech.esper.epl.spec.PatternStreamSpecRaw;
import com.espertech.esper.epl.spec.SelectClauseStreamSelectorEnum;
import com.espertech.esper.epl.spec.StatementSpecRaw;
import com.espertech.esper.epl.spec.StreamSpecOptions;
import com.espertech.esper.epl.spec.ViewSpec;
import com.espertech.esper.pattern.EvalFactoryNode;
import com.espertech.esper.pattern.EvalRootFactoryNode;
import com.espertech.esper.pattern.EvalRootNode;
import com.espertech.esper.pattern.MatchedEventMapMeta;
import com.espertech.esper.pattern.PatternAgentInstanceContext;
import com.espertech.esper.pattern.PatternContext;
import com.espertech.esper.pattern.PatternMatchCallback;
import com.espertech.esper.pattern.PatternStopCallback;
import com.espertech.esper.util.UuidGenerator;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

public class PatternCompileUtil {
    public static PatternExternalContext compilePattern( EPServiceProviderSPI engine, String pattern, final PatternMatchIndicator matchIndicator)
            throws ExprValidationException
    {
        EPAdministratorSPI adminSPI = (EPAdministratorSPI) engine.getEPAdministrator();
        // Parses the pattern text into a factory node tree through the SPI administrator obtained
        // by the cast above.
        EvalFactoryNode evalNode = adminSPI.compilePatternToNode(pattern);
        PatternStreamSpecRaw patternSpec = new PatternStreamSpecRaw(evalNode, Collections.<String, Object>emptyMap(), ViewSpec.EMPTY_VIEWSPEC_ARRAY, null, new StreamSpecOptions());

        // A raw statement spec containing only this pattern stream is built because makeContext
        // below takes a raw spec.
        StatementSpecRaw raw = new StatementSpecRaw(SelectClauseStreamSelectorEnum.ISTREAM_ONLY);
        raw.getStreamSpecs().add(patternSpec);

        // The generated uuid is both the statement id and the suffix of the statement name, so
        // each compilation gets its own context.
        String uuid = UuidGenerator.generate();
        StatementContext statementContext = engine.getStatementContextFactory().makeContext(uuid, "EsperHQ-IteratorPattern_" + uuid, pattern,
                engine.getServicesContext(), null, false, new Annotation[0], null, false, raw);

        PatternStreamSpecCompiled compiled = patternSpec.compile(statementContext, new HashSet<String>(), false, new ArrayList<Integer>());

        // The compiled node is placed under a new root factory node, which is the form
        // startPattern turns into a running root through makeEvalNodeRoot.
        EvalRootFactoryNode rootNode = new EvalRootFactoryNode();
        rootNode.addChildNode(compiled.getEvalFactoryNode());

        // The context, root and text returned here are everything startPattern needs, so a
        // compiled pattern can be started later.
        return new PatternExternalContext(statementContext, rootNode, pattern);
    }

    /**
     * Expects the result of compilePattern, and calls matchIndicator.matches() once per match
     * while discarding the matched event map.
     */
    public static PatternStopCallback startPattern(PatternExternalContext compiled, final PatternMatchIndicator matchIndicator) {

        PatternMatchCallback callback = new PatternMatchCallback() {
            public void matchFound(Map<String, Object> matchEvent) {
                matchIndicator.matches();
            }
        };

        // The match-event meta has an empty name set, since the callback never reads the match
        // map.
        MatchedEventMapMeta matchedEventMapMeta = new MatchedEventMapMeta(Collections.<String>emptySet(), false);
        PatternContext patternContext = compiled.getStatementContext().getPatternContextFactory().createContext(compiled.getStatementContext(), 0, compiled.getRootNode(), matchedEventMapMeta, false);
        // The handle and the agent-instance context are built here around the statement context's
        // own statement handle and default agent-instance lock.
        EPStatementAgentInstanceHandle handle = new EPStatementAgentInstanceHandle(compiled.getStatementContext().getEpStatementHandle(), compiled.getStatementContext().getDefaultAgentInstanceLock(), 1, new StatementAgentInstanceFilterVersion());
        AgentInstanceContext agentInstanceContext = new AgentInstanceContext(compiled.getStatementContext(), handle, 1, null, null, null);
        PatternAgentInstanceContext patternAgentInstanceContext = new PatternAgentInstanceContext(patternContext, agentInstanceContext, false);
        EvalRootNode rootNode = compiled.getRootNode().makeEvalNodeRoot(patternAgentInstanceContext);
        // Starting the root begins matching, and the returned stop callback is the only way this
        // code offers to end it, so callers must keep it.
        return rootNode.start(callback, patternContext, false);
    }
}
