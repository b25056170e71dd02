/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.core.service;

import com.espertech.esper.epl.named.NamedWindowService;
import com.espertech.esper.schedule.SchedulingService;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The services of one engine that statements share.
 */
public class EPServicesContext {
    private final NamedWindowService namedWindowService;
    private final SchedulingService schedulingService;
    private final ManagedReadWriteLock eventProcessingRWLock = new ManagedReadWriteLock();

    public EPServicesContext(NamedWindowService namedWindowService, SchedulingService schedulingService) {
        this.namedWindowService = namedWindowService;
        this.schedulingService = schedulingService;
    }

    public NamedWindowService getNamedWindowService() {
        return namedWindowService;
    }

    public SchedulingService getSchedulingService() {
        return schedulingService;
    }

    public ManagedReadWriteLock getEventProcessingRWLock() {
        return eventProcessingRWLock;
    }

    /**
     * Read/write lock over event processing; the stand-in's event processing does not take it.
     */
    public static class ManagedReadWriteLock {
        private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

        public void acquireReadLock() {
            lock.readLock().lock();
        }

        public void releaseReadLock() {
            lock.readLock().unlock();
        }
    }
}
