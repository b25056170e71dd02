/*
 * Holds a version string and reports whether an engine has HA enabled through its extension
 * services context.
 */
package com.espertech.esperdds.util;

import com.espertech.esper.core.service.EPServiceProviderSPI;

public class VersionDDS {
    public static String VERSION = "4.9.0";

    public static boolean isEsperHAEnabled(EPServiceProviderSPI engine) {
        // A null extension services context counts as not enabled and yields false.
        if (engine.getExtensionServicesContext() != null &&
                engine.getExtensionServicesContext().isHAEnabled()) {
            return true;
        } else {
            return false;
        }
    }
}
