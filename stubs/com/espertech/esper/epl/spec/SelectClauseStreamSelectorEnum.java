/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.epl.spec;

/**
 * Which stream a select clause outputs.
 */
public enum SelectClauseStreamSelectorEnum {
    ISTREAM_ONLY
}
