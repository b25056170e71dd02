/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.client;

import java.util.Iterator;

/**
 * Iterator that must be closed after use.
 */
public interface SafeIterator<E> extends Iterator<E> {
    void close();
}
