package com.espertech.esperdds.jms;

import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Connects to a JMS provider through JNDI.
 */
public class JMSConnectionContextFactory {
    private static final Log log = LogFactory.getLog(JMSConnectionContextFactory.class);

    /**
     * Looks up the connection factory under objectName in the initial context built from the
     * JNDI environment, and wraps a new, not yet started, connection. When the environment holds
     * Context.SECURITY_PRINCIPAL, that user and Context.SECURITY_CREDENTIALS open the connection.
     * Lookup and connection failures are thrown as they are.
     */
    public static JMSConnectionContext getConnection(String objectName, Properties context) throws Exception {
        String user = context.getProperty(Context.SECURITY_PRINCIPAL);
        if (log.isDebugEnabled()) {
            log.debug("Connecting via factory '" + objectName + "' url '" + context.getProperty(Context.PROVIDER_URL) + "' user '" + user + "'");
        }
        InitialContext initialContext = new InitialContext(context);
        try {
            ConnectionFactory factory = (ConnectionFactory) initialContext.lookup(objectName);
            Connection connection;
            if (user != null) {
                connection = factory.createConnection(user, context.getProperty(Context.SECURITY_CREDENTIALS));
            }
            else {
                connection = factory.createConnection();
            }
            return new JMSConnectionContext(connection);
        }
        finally {
            initialContext.close();
        }
    }
}
