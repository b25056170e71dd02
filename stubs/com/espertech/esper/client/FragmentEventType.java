/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.client;

/**
 * The event type a property holds, and whether it holds an array of such events.
 */
public class FragmentEventType {
    private final EventType fragmentType;
    private final boolean indexed;

    public FragmentEventType(EventType fragmentType, boolean indexed) {
        this.fragmentType = fragmentType;
        this.indexed = indexed;
    }

    public EventType getFragmentType() {
        return fragmentType;
    }

    public boolean isIndexed() {
        return indexed;
    }
}
