/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.epl.spec;

/**
 * Stream options; the stand-in has none.
 */
public class StreamSpecOptions {
}
