package com.espertech.esperdds.endpoint;

import com.espertech.esper.client.EPServiceProviderManager;
import com.espertech.esper.core.service.EPServiceProviderSPI;
import com.espertech.esper.event.EventAdapterService;
import com.espertech.esper.servicexml.AddSubscriptionDocument;
import com.espertech.esper.servicexml.AddSubscriptionResponseDocument;
import com.espertech.esper.servicexml.AddSubscriptionResult;
import com.espertech.esper.servicexml.CreateSessionDocument;
import com.espertech.esper.servicexml.CreateSessionResponseDocument;
import com.espertech.esper.servicexml.CreateStatementDocument;
import com.espertech.esper.servicexml.CreateStatementResponseDocument;
import com.espertech.esper.servicexml.FormatType;
import com.espertech.esper.servicexml.Manifest;
import com.espertech.esper.servicexml.Resource;
import com.espertech.esper.servicexml.StartSubscriptionDocument;
import com.espertech.esper.servicexml.StartSubscriptionResponseDocument;
import com.espertech.esperdds.client.ServerConnectionConfig;
import com.espertech.esperdds.client.ServerConnectionImpl;
import com.espertech.esperdds.client.config.ConfigurationDDS;
import com.espertech.esperdds.client.config.ControlBus;
import com.espertech.esperdds.publish.EventMessageBase;
import com.espertech.esperdds.publish.EventMessageUpdate;
import com.espertech.esperdds.publish.PublisherHelper;
import com.espertech.esperdds.spi.io.EventByteDeserializerObjectSerial;
import com.espertech.esperdds.spi.io.EventByteDeserializerTypeBased;
import com.espertech.esperdds.spi.io.TypeMapping;
import com.espertech.esperdds.spi.io.TypeMappingImpl;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;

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

    /**
     * Creates a session through the control bus and returns its id.
     */
    protected String createSession() {
        CreateSessionDocument request = CreateSessionDocument.Factory.newInstance();
        request.addNewCreateSession().setClientConnectionString("test");
        CreateSessionResponseDocument response = client.createSession(request);
        assertTrue(response.toString(), response.getCreateSessionResponse().getStatus().getStatus());
        return response.getCreateSessionResponse().getResult().getSessionId();
    }

    /**
     * A statement resource of the default engine, for addSubscription.
     */
    protected Resource statementResource(String statementName) {
        Resource resource = Resource.Factory.newInstance();
        resource.addNewStatementResource().setEngineUri("default");
        resource.getStatementResource().setStatementName(statementName);
        return resource;
    }

    /**
     * A variable resource of the default engine, for addSubscription.
     */
    protected Resource variableResource(String variableName) {
        Resource resource = Resource.Factory.newInstance();
        resource.addNewVariableResource().setEngineUri("default");
        resource.getVariableResource().setVariableName(variableName);
        return resource;
    }

    /**
     * An on-demand query resource of the default engine, at most 10 rows, iterated now.
     */
    protected Resource onDemandQueryResource(String query) {
        Resource resource = Resource.Factory.newInstance();
        resource.addNewOnDemandQueryResource().setEngineUri("default");
        resource.getOnDemandQueryResource().setQuery(query);
        resource.getOnDemandQueryResource().setMaxRows(10);
        resource.getOnDemandQueryResource().addNewIterate().setNow(true);
        return resource;
    }

    /**
     * Adds the session's subscription to the resource and starts it, asserting both succeed.
     */
    protected AddSubscriptionResult subscribe(String sessionId, Resource resource, String activationId) {
        AddSubscriptionDocument add = AddSubscriptionDocument.Factory.newInstance();
        add.addNewAddSubscription().setSessionId(sessionId);
        add.getAddSubscription().setResource(resource);
        AddSubscriptionResponseDocument added = client.addSubscription(add);
        assertTrue(added.toString(), added.getAddSubscriptionResponse().getStatus().getStatus());
        StartSubscriptionDocument start = StartSubscriptionDocument.Factory.newInstance();
        start.addNewStartSubscription().setSubscriptionId(added.getAddSubscriptionResponse().getResult().getSubscriptionId());
        if (activationId != null) {
            start.getStartSubscription().setActivationId(activationId);
        }
        StartSubscriptionResponseDocument started = client.startSubscription(start);
        assertTrue(started.toString(), started.getStartSubscriptionResponse().getStatus().getStatus());
        return added.getAddSubscriptionResponse().getResult();
    }

    /**
     * Creates the Tick schema (see sendTick) and the statement "S1" selecting every Tick, and returns a
     * consumer on the default data topic.
     */
    protected MessageConsumer subscribeTicks() throws Exception {
        createStatement("T", "create schema Tick(id int)");
        createStatement("S1", "select * from Tick");
        return topicConsumer("esper.data.default");
    }

    /**
     * A consumer on a data topic.
     */
    protected MessageConsumer topicConsumer(String topic) throws Exception {
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        return session.createConsumer(session.createTopic(topic));
    }

    /**
     * A type mapping that knows the manifest's type, with the deserializer its format asks for.
     */
    protected TypeMapping typeMapping(Manifest manifest) {
        TypeMapping types = new TypeMappingImpl();
        types.addType(manifest.getTypeId(), manifest.getFormat().getType() == FormatType.SERIALIZED ? new EventByteDeserializerObjectSerial()
                : new EventByteDeserializerTypeBased(manifest.getDefinition().getPropertyArray()), manifest.getTarget().toString());
        return types;
    }

    /**
     * Receives data-topic messages until one carries updates and returns those, decoded with the
     * mapping (manifests in the message add their types to it); an empty list when none came in time.
     */
    protected List<EventMessageUpdate> receiveUpdates(MessageConsumer consumer, TypeMapping types, long timeoutMSec) throws Exception {
        List<EventMessageUpdate> updates = new ArrayList<EventMessageUpdate>();
        long end = System.currentTimeMillis() + timeoutMSec;
        while (updates.isEmpty() && System.currentTimeMillis() < end) {
            BytesMessage message = (BytesMessage) consumer.receive(Math.max(1, end - System.currentTimeMillis()));
            if (message == null) {
                break;
            }
            byte[] bytes = new byte[(int) message.getBodyLength()];
            message.readBytes(bytes);
            for (EventMessageBase entry : PublisherHelper.unmarshal(bytes, types)) {
                if (entry instanceof EventMessageUpdate) {
                    updates.add((EventMessageUpdate) entry);
                }
            }
        }
        return updates;
    }

    /**
     * Sends the values as an event of the named map type to the default engine, through its event adapter.
     */
    protected void sendEvent(String typeName, Map<String, Object> values) {
        EPServiceProviderSPI engine = (EPServiceProviderSPI) EPServiceProviderManager.getDefaultProvider();
        EventAdapterService adapters = engine.getEventAdapterService();
        engine.getEPRuntime().sendEvent(adapters.adapterForMap(values, adapters.getExistsTypeByName(typeName)));
    }

    /**
     * Sends a Tick event (schema "Tick(id int)") with the id to the default engine.
     */
    protected void sendTick(int id) {
        sendEvent("Tick", Collections.<String, Object>singletonMap("id", id));
    }
}
