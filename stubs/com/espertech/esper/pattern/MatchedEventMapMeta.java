/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.pattern;

import java.util.Set;

/**
 * Tags of a pattern's events; timer patterns have none, so nothing is kept.
 */
public class MatchedEventMapMeta {
    public MatchedEventMapMeta(Set<String> tags, boolean hasArrayProperties) {
    }
}
