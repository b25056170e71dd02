package com.espertech.esperdds.client.config;

import java.util.Properties;

/**
 * A JMS provider: the JNDI name of its connection factory, default "ConnectionFactory", and the
 * JNDI environment for the initial context, initially empty. Context.SECURITY_PRINCIPAL and
 * Context.SECURITY_CREDENTIALS in the environment, if set, are the connection's user and password.
 */
public class Provider {

    private String objectName = "ConnectionFactory";
    private Properties context = new Properties();

    public String getObjectName() {
        return objectName;
    }

    public Properties getContext() {
        return context;
    }
}
