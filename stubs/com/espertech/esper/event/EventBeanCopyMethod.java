/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.event;

import com.espertech.esper.client.EventBean;

/**
 * Copies an event.
 */
public interface EventBeanCopyMethod {
    /**
     * @return a new event of the same type whose values can change without affecting the original
     */
    EventBean copy(EventBean event);
}
