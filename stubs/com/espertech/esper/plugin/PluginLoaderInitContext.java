/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.plugin;

import java.util.Properties;

/**
 * What a plug-in is initialised with: its configured properties.
 */
public class PluginLoaderInitContext {
    private final Properties properties;

    public PluginLoaderInitContext(Properties properties) {
        this.properties = properties;
    }

    public Properties getProperties() {
        return properties;
    }
}
