/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.util;

import java.util.UUID;

/**
 * Makes unique ids.
 */
public class UuidGenerator {
    public static String generate() {
        return UUID.randomUUID().toString();
    }
}
