/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.pattern;

import java.util.Map;

/**
 * Told of each pattern match, with the tagged events (none for timer patterns).
 */
public interface PatternMatchCallback {
    void matchFound(Map<String, Object> matchEvent);
}
