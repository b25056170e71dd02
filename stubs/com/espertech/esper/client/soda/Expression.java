/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.client.soda;

import java.io.Serializable;

/**
 * A compiled expression; the stand-in keeps its text.
 */
public class Expression implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String text;

    public Expression(String text) {
        this.text = text;
    }
}
