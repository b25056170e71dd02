/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.filter;

/**
 * Something an event can match: in the stand-in, a statement consuming the event's type.
 */
public interface FilterHandle {
}
