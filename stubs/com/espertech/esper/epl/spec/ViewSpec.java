/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.epl.spec;

/**
 * A view on a stream; the stand-in only uses the empty array.
 */
public class ViewSpec {
    public static final ViewSpec[] EMPTY_VIEWSPEC_ARRAY = new ViewSpec[0];
}
