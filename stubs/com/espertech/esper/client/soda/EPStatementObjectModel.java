/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.client.soda;

import java.io.Serializable;

/**
 * A compiled statement; the stand-in keeps its text.
 */
public class EPStatementObjectModel implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String epl;

    public EPStatementObjectModel(String epl) {
        this.epl = epl;
    }
}
