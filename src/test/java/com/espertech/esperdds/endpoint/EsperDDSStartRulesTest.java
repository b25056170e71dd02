/*
 * Checks that bad startup configuration is refused: an endpoint whose control bus provider name is
 * blank or unknown throws ConfigurationException, and the JMS provider plugin fails to init for an
 * unsupported broker type or when the connectorURL property is missing.
 */
package com.espertech.esperdds.endpoint;

import com.espertech.esper.plugin.PluginLoaderInitContext;
import com.espertech.esperdds.client.JMSProviderMgmtPlugin;
import com.espertech.esperdds.client.config.ConfigurationDDS;
import com.espertech.esperdds.client.config.ConfigurationException;

import java.util.Properties;

import org.junit.Test;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class EsperDDSStartRulesTest {

    @Test
    public void testEndpointRefusesBlankOrUnknownProviderName() {
        for (String providerName : new String[] {" ", "unknown"}) {
            // The constructor must throw, otherwise fail() is reached and the test fails.
            ConfigurationDDS config = EsperDDSServer.defaultConfiguration("tcp://localhost:1");
            config.getSettings().getControlBus().setProviderName(providerName);
            try {
                new EsperDDSEndpoint(config);
                fail();
            }
            catch (ConfigurationException ex) {
                // expected
            }
        }
    }

    @Test
    public void testPluginRefusesUnsupportedTypeAndMissingConnector() {
        Properties unsupported = new Properties();
        unsupported.setProperty("type", "OtherBroker");
        unsupported.setProperty("connectorURL", "tcp://localhost:0");
        assertInitFails(unsupported, "not supported");
        assertInitFails(new Properties(), "connectorURL");
    }

    /**
     * Catching only RuntimeException leaves the AssertionError from fail() uncaught, so a plugin
     * that inits without error fails the test; a message lacking the expected part is shown as the
     * assertion text.
     */
    private static void assertInitFails(Properties properties, String messagePart) {
        try {
            new JMSProviderMgmtPlugin().init(new PluginLoaderInitContext(properties));
            fail();
        }
        catch (RuntimeException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains(messagePart));
        }
    }
}
