/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.util;

/**
 * Process-wide audit switch; the stand-in tells its filter and result listeners either way.
 */
public class AuditPath {
    public static boolean isAuditEnabled = false;
}
