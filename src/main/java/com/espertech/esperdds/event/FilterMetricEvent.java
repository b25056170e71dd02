/*
 * Serializable holder that pairs an engine URI with a map of named Long counts. Both fields are
 * public and also reachable through getters and setters. The map reference is stored as passed,
 * without a copy.
 */
package com.espertech.esperdds.event;

import java.io.Serializable;
import java.util.Map;

public class FilterMetricEvent implements Serializable {

    public String engineURI;
    public Map<String, Long> entries;

    public FilterMetricEvent(String engineURI, Map<String, Long> entries) {
        this.engineURI = engineURI;
        this.entries = entries;
    }

    public Map<String, Long> getEntries() {
        return entries;
    }

    public void setEntries(Map<String, Long> entries) {
        this.entries = entries;
    }

    public String getEngineURI() {
        return engineURI;
    }

    public void setEngineURI(String engineURI) {
        this.engineURI = engineURI;
    }
}
