/*
 * Holds a control bus JMS connection context, its session and the publisher service, and tears all
 * three down in destroy. Each teardown step runs in its own try block, so a failure in one is
 * logged and the later steps still run.
 */
package com.espertech.esperdds.controlbus;

import com.espertech.esperdds.jms.JMSConnectionContext;
import com.espertech.esperdds.publish.PublisherService;

import javax.jms.JMSException;
import javax.jms.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EsperDDS {
    private static Log log = LogFactory.getLog(EsperDDS.class);
    private JMSConnectionContext connContext;
    private Session session;
    private PublisherService publisherService;

    public EsperDDS(JMSConnectionContext connContext, Session session, PublisherService publisherService) {
        this.connContext = connContext;
        this.session = session;
        this.publisherService = publisherService;
    }

    /**
     * Closes the session, then destroys the connection context, then the publisher service. A
     * field is set to null only when its step finishes without an exception, so a failed step
     * keeps its reference.
     */
    public void destroy()
    {
        try
        {
            if (session != null)
            {
                session.close();
            }
            session = null;
        }
        catch (JMSException ex)
        {
            String message = "Error closing control bus session";
            log.error(message, ex);
        }

        try
        {
            if (connContext != null)
            {
                connContext.destroy();
            }
            connContext = null;
        }
        catch (RuntimeException ex)
        {
            String message = "Error destroying control bus connection";
            log.error(message, ex);
        }

        try
        {
            if (publisherService != null)
            {
                publisherService.destroy();
            }
            publisherService = null;
        }
        catch (RuntimeException ex)
        {
            String message = "Error destroying control bus connection";
            log.error(message, ex);
        }
    }
}
