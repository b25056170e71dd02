package com.espertech.esperdds.endpoint;

import com.espertech.esper.servicexml.CreateStatementDocument;
import com.espertech.esper.servicexml.CreateStatementResponseDocument;
import com.espertech.esperdds.client.ServerConnectionConfig;
import com.espertech.esperdds.client.ServerConnectionImpl;
import com.espertech.esperdds.client.config.ConfigurationDDS;
import com.espertech.esperdds.client.config.ControlBus;

import java.net.ServerSocket;

import javax.jms.Connection;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.After;
import org.junit.Before;

import static org.junit.Assert.assertTrue;

/**
 * Starts the server in-process as EsperDDSServer does, on a free broker port, and connects a client.
 * Subclasses may change the configuration in configure.
 */
public abstract class ServerTestSupport {

    protected String connectorURL;
    protected ConfigurationDDS config;
    protected EsperDDSServer server;
    protected Connection connection;
    protected ServerConnectionImpl client;

    protected void configure(ConfigurationDDS config) {
    }

    @Before
    public void startServer() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        connectorURL = "tcp://localhost:" + socket.getLocalPort();
        socket.close();
        config = EsperDDSServer.defaultConfiguration(connectorURL);
        configure(config);
        server = new EsperDDSServer(connectorURL, config);
        connection = new ActiveMQConnectionFactory(connectorURL).createConnection();
        connection.start();
        client = connect(config.getSettings().getControlBus().getRequestResponseStyle());
    }

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            connection.close();
            server.destroy();
            server = null;
        }
    }

    protected ServerConnectionImpl connect(ControlBus.RequestResponseStyle style) {
        ServerConnectionConfig clientConfig = new ServerConnectionConfig();
        clientConfig.setTimeoutMilliseconds(10000);
        clientConfig.setRequestResponseStyle(style);
        return new ServerConnectionImpl(connection, config.getSettings().getControlBus().getQueueName(), clientConfig);
    }

    /**
     * Creates a statement through the control bus on the default engine and asserts it succeeded.
     */
    protected void createStatement(String name, String epl) {
        CreateStatementDocument request = CreateStatementDocument.Factory.newInstance();
        request.addNewCreateStatement().setExpression(epl);
        request.getCreateStatement().setName(name);
        request.getCreateStatement().setIsPattern(false);
        CreateStatementResponseDocument response = client.createStatement(request);
        assertTrue(response.toString(), response.getCreateStatementResponse().getStatus().getStatus());
    }
}
