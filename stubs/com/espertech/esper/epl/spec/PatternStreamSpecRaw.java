/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.epl.spec;

import com.espertech.esper.core.service.StatementContext;
import com.espertech.esper.epl.expression.ExprValidationException;
import com.espertech.esper.pattern.EvalFactoryNode;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * A pattern stream before compilation; only the pattern node is kept.
 */
public class PatternStreamSpecRaw {
    private final EvalFactoryNode evalFactoryNode;

    public PatternStreamSpecRaw(EvalFactoryNode evalFactoryNode, Map<String, Object> tags, ViewSpec[] viewSpecs, String optionalStreamName, StreamSpecOptions streamSpecOptions) {
        this.evalFactoryNode = evalFactoryNode;
    }

    /**
     * @return the compiled stream around the same node
     * @throws ExprValidationException when there is no pattern node
     */
    public PatternStreamSpecCompiled compile(StatementContext context, Set<String> eventTypeReferences, boolean isInsertInto, ArrayList<Integer> assignedTypeNumberStack) throws ExprValidationException {
        if (evalFactoryNode == null) {
            throw new ExprValidationException("No pattern to compile");
        }
        return new PatternStreamSpecCompiled(evalFactoryNode);
    }
}
