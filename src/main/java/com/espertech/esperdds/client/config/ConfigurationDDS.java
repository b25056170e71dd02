package com.espertech.esperdds.client.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Root of the server configuration: default settings, and initially empty providers, subject
 * spaces and channels. The maps keep insertion order; the first subject space that applies and
 * the first channel of that space win. With no subject space or channel every subscription
 * fails; a minimal setup adds subject space "defaultSpace" as new SubjectSpace() and a new
 * Channel(), which applies to every resource. The getters return the live collections.
 */
public class ConfigurationDDS {

    private Settings settings = new Settings();
    private Map<String, Provider> providers = new LinkedHashMap<String, Provider>();
    private Map<String, SubjectSpace> subjectSpaces = new LinkedHashMap<String, SubjectSpace>();
    private List<Channel> channels = new ArrayList<Channel>();

    public Settings getSettings() {
        return settings;
    }

    public Map<String, Provider> getProviders() {
        return providers;
    }

    public Map<String, SubjectSpace> getSubjectSpaces() {
        return subjectSpaces;
    }

    public List<Channel> getChannels() {
        return channels;
    }
}
