package com.espertech.esperdds.endpoint;

import com.espertech.esper.client.EPServiceProvider;
import com.espertech.esper.client.EPServiceProviderManager;
import com.espertech.esper.plugin.PluginLoaderInitContext;
import com.espertech.esperdds.client.JMSProviderMgmtPlugin;
import com.espertech.esperdds.client.config.Channel;
import com.espertech.esperdds.client.config.ConfigurationDDS;
import com.espertech.esperdds.client.config.Provider;
import com.espertech.esperdds.client.config.SubjectSpace;

import java.util.Properties;

import javax.naming.Context;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Starts the service: the embedded JMS broker (doing the engine's part as host of the
 * JMSProviderMgmtPlugin), the default engine, and an endpoint answering on the control bus.
 * The broker connector URL is the first argument, else the system property "connectorURL",
 * else tcp://localhost:61616.
 */
public class EsperDDSServer {

    private static Log log = LogFactory.getLog(EsperDDSServer.class);

    public static final String DEFAULT_CONNECTOR_URL = "tcp://localhost:61616";
    public static final String PROVIDER_NAME = "default";

    private final JMSProviderMgmtPlugin plugin = new JMSProviderMgmtPlugin();
    private final EPServiceProvider engine;
    private final EsperDDSEndpoint endpoint;

    /**
     * Starts the broker on the connector URL, then the endpoint with the given configuration.
     * @param connectorURL broker connector, such as tcp://localhost:61616
     * @param config configuration, see defaultConfiguration
     */
    public EsperDDSServer(String connectorURL, ConfigurationDDS config) {
        Properties properties = new Properties();
        properties.setProperty("connectorURL", connectorURL);
        plugin.init(new PluginLoaderInitContext(properties));
        plugin.postInitialize();
        engine = EPServiceProviderManager.getDefaultProvider();
        endpoint = new EsperDDSEndpoint(config);
        endpoint.initialize();
        endpoint.start();
    }

    /**
     * A configuration with one provider, named "default", connecting through ActiveMQ's JNDI
     * context to the broker at the connector URL, the subject space "defaultSpace" that applies
     * to every resource, and one default channel.
     */
    public static ConfigurationDDS defaultConfiguration(String connectorURL) {
        Provider provider = new Provider();
        provider.getContext().setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
        provider.getContext().setProperty(Context.PROVIDER_URL, connectorURL);
        ConfigurationDDS config = new ConfigurationDDS();
        config.getProviders().put(PROVIDER_NAME, provider);
        config.getSettings().getControlBus().setProviderName(PROVIDER_NAME);
        config.getSubjectSpaces().put("defaultSpace", new SubjectSpace());
        config.getChannels().add(new Channel());
        return config;
    }

    public EsperDDSEndpoint getEndpoint() {
        return endpoint;
    }

    /**
     * Stops the endpoint (and its simulator), the engine, and the broker.
     */
    public void destroy() {
        endpoint.destroy();
        engine.destroy();
        plugin.destroy();
    }

    public static void main(String[] args) throws InterruptedException {
        String connectorURL = args.length > 0 ? args[0] : System.getProperty("connectorURL", DEFAULT_CONNECTOR_URL);
        final EsperDDSServer server = new EsperDDSServer(connectorURL, defaultConfiguration(connectorURL));
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                server.destroy();
            }
        });
        log.info("Server running, broker at '" + connectorURL + "'");
        Thread.currentThread().join();
    }
}
