/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.epl.named;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The named windows of an engine by name.
 */
public class NamedWindowService {
    private final Map<String, NamedWindowProcessor> processors = new LinkedHashMap<String, NamedWindowProcessor>();

    public synchronized String[] getNamedWindows() {
        return processors.keySet().toArray(new String[0]);
    }

    /**
     * @return the window, null when unknown
     */
    public synchronized NamedWindowProcessor getProcessor(String name) {
        return processors.get(name);
    }

    public synchronized void addProcessor(String name, NamedWindowProcessor processor) {
        processors.put(name, processor);
    }

    public synchronized void removeProcessor(String name) {
        processors.remove(name);
    }
}
