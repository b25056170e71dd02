/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.event;

import com.espertech.esper.client.EventBean;

/**
 * Makes events from values given in the order of the writable properties it was made for.
 */
public interface EventBeanManufacturer {
    EventBean make(Object[] properties);
}
