/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.epl.spec;

import com.espertech.esper.pattern.EvalFactoryNode;

/**
 * A compiled pattern stream.
 */
public class PatternStreamSpecCompiled {
    private final EvalFactoryNode evalFactoryNode;

    public PatternStreamSpecCompiled(EvalFactoryNode evalFactoryNode) {
        this.evalFactoryNode = evalFactoryNode;
    }

    public EvalFactoryNode getEvalFactoryNode() {
        return evalFactoryNode;
    }
}
