/*
 * Holds the settings for reaching a JMS connection through JNDI: the initial context factory,
 * provider URL, user, password and the name of the connection object. It is a plain mutable bean,
 * so every field stays null until its setter is called, and no value is checked here.
 */
package com.espertech.esperdds.jms;

public class JMSConnectionConfig {
    private String jndiInitialContextFactory;
    private String jndiURL;
    private String jndiUser;
    private String jndiUserPassword;
    private String connectionObjectName;

    public String getJndiInitialContextFactory() {
        return jndiInitialContextFactory;
    }

    public void setJndiInitialContextFactory(String jndiInitialContextFactory) {
        this.jndiInitialContextFactory = jndiInitialContextFactory;
    }

    public String getConnectionObjectName() {
        return connectionObjectName;
    }

    public void setConnectionObjectName(String connectionObjectName) {
        this.connectionObjectName = connectionObjectName;
    }

    public String getJndiURL() {
        return jndiURL;
    }

    public void setJndiURL(String jndiURL) {
        this.jndiURL = jndiURL;
    }

    public String getJndiUser() {
        return jndiUser;
    }

    public void setJndiUser(String jndiUser) {
        this.jndiUser = jndiUser;
    }

    public String getJndiUserPassword() {
        return jndiUserPassword;
    }

    public void setJndiUserPassword(String jndiUserPassword) {
        this.jndiUserPassword = jndiUserPassword;
    }

    public String toString()
    {
        // Fields are joined as name=value pairs separated by spaces, and an unset field prints as
        // null: setting only the URL to u gives jndiURL=u jndiUser=null and so on.
        return "jndiURL=" + jndiURL +
                " jndiUser=" + jndiUser +
                " jndiUserPassword=" + jndiUserPassword +
                " connectionObjectName=" + connectionObjectName;
    }
}
