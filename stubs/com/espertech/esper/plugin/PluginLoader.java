/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.plugin;

/**
 * A plug-in the host initialises with its properties and destroys at the end.
 */
public interface PluginLoader {
    void init(PluginLoaderInitContext context);

    void postInitialize();

    void destroy();
}
