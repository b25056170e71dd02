/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.client;

import com.espertech.esper.core.service.EPServiceProviderImpl;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the engines of this JVM by URI, in the order they were allocated. A destroyed engine is dropped
 * from the list; asking for its URI again allocates a new one.
 */
public class EPServiceProviderManager {
    private static final Map<String, EPServiceProvider> providers = new LinkedHashMap<String, EPServiceProvider>();

    /**
     * Returns the engine with URI "default", allocating it on first use.
     * @return default engine
     */
    public static EPServiceProvider getDefaultProvider() {
        return getProvider("default");
    }

    /**
     * Returns the engine for the URI, allocating it when none exists. A null URI means "default".
     * @param uri engine URI
     * @return engine
     */
    public static synchronized EPServiceProvider getProvider(String uri) {
        String key = uri == null ? "default" : uri;
        removeDestroyed();
        EPServiceProvider provider = providers.get(key);
        if (provider == null) {
            provider = new EPServiceProviderImpl(key);
            providers.put(key, provider);
        }
        return provider;
    }

    /**
     * Returns the URIs of the live engines in allocation order.
     * @return URIs, empty when none
     */
    public static synchronized String[] getProviderURIs() {
        removeDestroyed();
        return providers.keySet().toArray(new String[0]);
    }

    private static void removeDestroyed() {
        for (Iterator<EPServiceProvider> it = providers.values().iterator(); it.hasNext(); ) {
            if (it.next().isDestroyed()) {
                it.remove();
            }
        }
    }
}
