/*
 * Unchecked exception that carries a JMSException as its cause, with the JMS details folded into
 * its message.
 */
package com.espertech.esperdds.jms;

import javax.jms.JMSException;

public class JMSRuntimeException extends RuntimeException
{
    public JMSRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public static JMSRuntimeException convert(String message, JMSException jmsException)
    {
        // Appends the JMS message, the error code and, when present, the linked exception's
        // message.
        String text = message + " : " + jmsException.getMessage() + " error code " + jmsException.getErrorCode();
        if (jmsException.getLinkedException() != null)
        {
            text += " linked exception text '" + jmsException.getLinkedException().getMessage() + "'";
        }
        return new JMSRuntimeException(text, jmsException);
    }
}
