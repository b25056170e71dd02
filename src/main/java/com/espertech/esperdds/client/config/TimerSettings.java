/*
 * Timer settings: the timer is on by default with a resolution given in seconds.
 */
package com.espertech.esperdds.client.config;

public class TimerSettings {

    private boolean isTimerEnabled = true;
    /**
     * Stored in seconds as a double; a value of 0.01 would mean 10 ms, or 100 ticks a second.
     */
    private double timerResolutionSec = 0.05; // 50 msec = 20 tps

    public boolean isTimerEnabled() {
        return isTimerEnabled;
    }

    public void setTimerEnabled(boolean timerEnabled) {
        isTimerEnabled = timerEnabled;
    }

    public double getTimerResolutionSec() {
        return timerResolutionSec;
    }

    public void setTimerResolutionSec(double timerResolutionSec) {
        this.timerResolutionSec = timerResolutionSec;
    }
}
