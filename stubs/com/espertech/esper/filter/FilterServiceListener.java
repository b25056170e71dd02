/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.filter;

import com.espertech.esper.client.EventBean;

import java.util.Collection;

/**
 * Told once for each event the engine evaluates, with the handles it matched.
 */
public interface FilterServiceListener {
    void filtering(EventBean event, Collection<FilterHandle> matches, String statementId);
}
