/*
 * Bundle of the services shared across the control bus: directory, time source, publisher,
 * schedule, timer task, session maintenance, configuration, simulation and audit. All nine fields
 * are final and set once in the constructor, so one instance can be handed around and each part
 * fetched through its getter. Nothing is checked, so a null passed in comes back from its getter.
 */
package com.espertech.esperdds.controlbus;

import com.espertech.esperdds.client.config.ConfigurationDDS;
import com.espertech.esperdds.publish.PublisherService;
import com.espertech.esperdds.schedule.PublishScheduleService;
import com.espertech.esperdds.schedule.PublishScheduleTimerTask;
import com.espertech.esperdds.schedule.TimeSource;
import com.espertech.esperdds.sim.SimulatorService;
import com.espertech.esperdds.subscription.AuditService;
import com.espertech.esperdds.subscription.DirectoryService;
import com.espertech.esperdds.subscription.SessionMaintenanceService;

public class ServiceContext {
    private final TimeSource timeSource;
    private final DirectoryService directoryService;
    private final PublisherService publisherService;
    private final PublishScheduleService scheduleService;
    private final PublishScheduleTimerTask timerTask;
    private final SessionMaintenanceService sessionMaintenanceService;
    private final ConfigurationDDS configuration;
    private final SimulatorService simulationService;
    private final AuditService auditService;

    /**
     * Parameter order differs from field order, with the directory service before the time source.
     * Every parameter has a distinct type, so a misordered call fails to compile rather than
     * mixing up services.
     */
    public ServiceContext(DirectoryService directoryService, TimeSource timeSource, PublisherService publisherService, PublishScheduleService scheduleService, PublishScheduleTimerTask timerTask, SessionMaintenanceService sessionMaintenanceService, ConfigurationDDS configuration, SimulatorService simulationService, AuditService auditService) {
        this.directoryService = directoryService;
        this.timeSource = timeSource;
        this.publisherService = publisherService;
        this.scheduleService = scheduleService;
        this.timerTask = timerTask;
        this.sessionMaintenanceService = sessionMaintenanceService;
        this.configuration = configuration;
        this.simulationService = simulationService;
        this.auditService = auditService;
    }

    public PublisherService getPublisherService() {
        return publisherService;
    }

    public DirectoryService getDirectoryService() {
        return directoryService;
    }

    public TimeSource getTimeSource() {
        return timeSource;
    }

    public PublishScheduleService getScheduleService() {
        return scheduleService;
    }

    public PublishScheduleTimerTask getTimerTask() {
        return timerTask;
    }

    public SessionMaintenanceService getSessionMaintenanceService() {
        return sessionMaintenanceService;
    }

    public ConfigurationDDS getConfiguration() {
        return configuration;
    }

    public SimulatorService getSimulationService() {
        return simulationService;
    }

    public AuditService getAuditService() {
        return auditService;
    }
}
