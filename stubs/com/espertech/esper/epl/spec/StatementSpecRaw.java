/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.epl.spec;

import java.util.ArrayList;
import java.util.List;

/**
 * Raw statement: its streams (the selector is not used by the stand-in).
 */
public class StatementSpecRaw {
    private final List<Object> streamSpecs = new ArrayList<Object>();

    public StatementSpecRaw(SelectClauseStreamSelectorEnum selectStreamSelector) {
    }

    /**
     * @return modifiable list of streams
     */
    public List<Object> getStreamSpecs() {
        return streamSpecs;
    }
}
