/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.collection;

/**
 * Two values.
 */
public class Pair<F, S> {
    private final F first;
    private final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public F getFirst() {
        return first;
    }

    public S getSecond() {
        return second;
    }
}
