/*
 * Starts an embedded ActiveMQ broker when the Esper plugin loader is initialized, and stops it
 * when the loader is destroyed. init reads the type, connectorURL and dataDirectory properties and
 * resolves an ESPEREE_BASE placeholder in the directory. It then configures and starts the broker
 * and keeps it in the broker field. destroy uses that same field, so it only does anything after
 * init has created a broker.
 */
package com.espertech.esperdds.client;

import com.espertech.esper.plugin.PluginLoader;
import com.espertech.esper.plugin.PluginLoaderInitContext;

import org.apache.activemq.broker.BrokerService;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JMSProviderMgmtPlugin implements PluginLoader {

    private static Log log = LogFactory.getLog(JMSProviderMgmtPlugin.class);

    /**
     * The literal is already upper case, so the two constants cover the placeholder in both cases:
     * "${ESPEREE_BASE}" and "${esperee_base}".
     */
    private final static String ESPEREE_BASE_REPLACE_STR = "${ESPEREE_BASE}".toUpperCase();
    private final static String ESPEREE_BASE_REPLACE_LOWER_STR = ESPEREE_BASE_REPLACE_STR.toLowerCase();

    private static final String BROKER_TYPE = "type";
    private static final String CONNECTOR_URL = "connectorURL";
    private static final String DATA_DIRECTORY = "dataDirectory";
    private static final String APACHEACTIVEMQ = "ApacheActiveMQ";

    private BrokerService broker;

    public void init(PluginLoaderInitContext context)
    {
        String brokerType = context.getProperties().getProperty(BROKER_TYPE);
        // A missing type means ActiveMQ. A given type is trimmed and compared ignoring case, so "
        // apacheactivemq " passes and any other value makes init fail.
        if ((brokerType != null) && (!brokerType.trim().toUpperCase().equals(APACHEACTIVEMQ.toUpperCase()))) {
            throw new RuntimeException("Broker type '" + brokerType + "' not supported");
        }

        String connectorURL = context.getProperties().getProperty(CONNECTOR_URL);
        if (connectorURL == null) {
            throw new RuntimeException("Required parameter '" + CONNECTOR_URL + "' is not provided");

        }

        String dataDirectory = context.getProperties().getProperty(DATA_DIRECTORY);
        // The placeholder is replaced only when the esperee.base system property is set; otherwise
        // it stays in the path as literal text. With esperee.base set to /srv/e,
        // "${ESPEREE_BASE}/data" becomes "/srv/e/data".
        if ((dataDirectory != null) && (dataDirectory.contains(ESPEREE_BASE_REPLACE_STR)) && (System.getProperty("esperee.base") != null)) {
            dataDirectory = dataDirectory.replace(ESPEREE_BASE_REPLACE_STR, System.getProperty("esperee.base"));
        }
        if ((dataDirectory != null) && (dataDirectory.contains(ESPEREE_BASE_REPLACE_LOWER_STR)) && (System.getProperty("esperee.base") != null)) {
            dataDirectory = dataDirectory.replace(ESPEREE_BASE_REPLACE_LOWER_STR, System.getProperty("esperee.base"));
        }
        log.info("Using data directory '" + dataDirectory + "'");

        broker = new BrokerService();
        try {
            // With no JVM shutdown hook, the broker stops only when destroy runs.
            broker.setUseShutdownHook(false);
            // Messages left over from an earlier run are discarded on every start.
            broker.setDeleteAllMessagesOnStartup(true);
            if (dataDirectory != null) {
                broker.setDataDirectory(dataDirectory);
            }

            // The connector is added before start so that the broker opens it when it starts.
            broker.addConnector(connectorURL);
            broker.start();
        }
        catch (Exception t) {
            String message = "Error starting embedded JMS server: " + t.getMessage();
            log.error(message, t);
            throw new RuntimeException(message, t);
        }
    }

    /**
     * Nothing is needed after init because the broker is fully started there.
     */
    public void postInitialize()
    {
    }

    public void destroy()
    {
        try {
            if (broker != null) {
                // Stored messages are deleted before stopping, and waitUntilStopped blocks until
                // shutdown has finished.
                broker.deleteAllMessages();
                broker.stop();
                broker.waitUntilStopped();
            }
            // Once a destroy succeeds, the cleared field makes any later destroy a no-op.
            broker = null;
        }
        catch (Exception t) {
            String message = "Error stopping embedded JMS server: " + t.getMessage();
            log.error(message, t);
            throw new RuntimeException(message, t);
        }
    }
}
