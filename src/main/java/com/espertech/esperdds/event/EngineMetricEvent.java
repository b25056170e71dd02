/*
 * Serializable snapshot of engine counters, all set in the constructor. It holds the engine time
 * in milliseconds, the statement, schedule-handle and time-handle counts, the furthest time
 * handle, and the send, evaluated, internally routed and externally routed counts. There are no
 * setters, but the public fields can still be written directly. furthestTimeHandle is a boxed
 * Long, so unlike the primitive fields it can hold null, and its getter then returns null. Each
 * getter returns its field unchanged.
 */
package com.espertech.esperdds.event;

import java.io.Serializable;

public class EngineMetricEvent implements Serializable {

    public long engineTimeMillis;
    public int statementCount;
    public int scheduleHandleCount;
    public int timeHandleCount;
    public Long furthestTimeHandle;
    public long sendCount;
    public long evaluatedCount;
    public long routedInternalCount;
    public long routedExternalCount;

    public EngineMetricEvent(long engineTimeMillis, int statementCount, int scheduleHandleCount, int timeHandleCount, Long furthestTimeHandle, long sendCount, long evaluatedCount, long routedInternalCount, long routedExternalCount) {
        this.engineTimeMillis = engineTimeMillis;
        this.statementCount = statementCount;
        this.scheduleHandleCount = scheduleHandleCount;
        this.timeHandleCount = timeHandleCount;
        this.furthestTimeHandle = furthestTimeHandle;
        this.sendCount = sendCount;
        this.evaluatedCount = evaluatedCount;
        this.routedInternalCount = routedInternalCount;
        this.routedExternalCount = routedExternalCount;
    }

    public long getEngineTimeMillis() {
        return engineTimeMillis;
    }

    public int getStatementCount() {
        return statementCount;
    }

    public int getScheduleHandleCount() {
        return scheduleHandleCount;
    }

    public int getTimeHandleCount() {
        return timeHandleCount;
    }

    public Long getFurthestTimeHandle() {
        return furthestTimeHandle;
    }

    public long getSendCount() {
        return sendCount;
    }

    public long getEvaluatedCount() {
        return evaluatedCount;
    }

    public long getRoutedInternalCount() {
        return routedInternalCount;
    }

    public long getRoutedExternalCount() {
        return routedExternalCount;
    }
}
