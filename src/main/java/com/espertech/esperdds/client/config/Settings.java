/*
 * Groups the control bus, session management, timer and work queue settings into one holder. Each
 * field starts as a new default instance, so the getters return non-null until a setter is passed
 * null.
 */
package com.espertech.esperdds.client.config;

public class Settings {

    private ControlBus controlBus = new ControlBus();
    private SessionMgmt sessionMgmt = new SessionMgmt();
    private TimerSettings timerSettings = new TimerSettings();
    private WorkQueue workQueue = new WorkQueue();

    public SessionMgmt getSessionMgmt() {
        return sessionMgmt;
    }

    /**
     * Setters replace the whole sub-object; nothing is merged or checked.
     */
    public void setSessionMgmt(SessionMgmt sessionMgmt) {
        this.sessionMgmt = sessionMgmt;
    }

    public TimerSettings getTimerSettings() {
        return timerSettings;
    }

    public void setTimerSettings(TimerSettings timerSettings) {
        this.timerSettings = timerSettings;
    }

    public ControlBus getControlBus() {
        return controlBus;
    }

    public void setControlBus(ControlBus controlBus) {
        this.controlBus = controlBus;
    }

    public WorkQueue getWorkQueue() {
        return workQueue;
    }

    public void setWorkQueue(WorkQueue workQueue) {
        this.workQueue = workQueue;
    }
}
