package com.espertech.esperdds.client.config;

/**
 * Unchecked exception for an unusable configuration, such as a missing provider or an invalid
 * subject space expression.
 */
public class ConfigurationException extends RuntimeException {

    public ConfigurationException(String message) {
        super(message);
    }
}
