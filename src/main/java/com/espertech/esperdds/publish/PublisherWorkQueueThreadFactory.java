/*
 * Creates named daemon threads in one thread group for the work queue pool. The name passed in is
 * embedded in the group name and in every thread name.
 */
package com.espertech.esperdds.publish;

import java.util.concurrent.ThreadFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PublisherWorkQueueThreadFactory implements ThreadFactory {
    private static Log log = LogFactory.getLog(PublisherWorkQueueThreadFactory.class);

    private final String name;
    private final ThreadGroup threadGroup;
    /**
     * Guarded by the synchronized newThread; it only ever increases.
     */
    private int currThreadCount;

    /**
     * Constructor.
     * @param name is the thread name
     */
    public PublisherWorkQueueThreadFactory(String name) {
        this.name = name;
        String threadGroupName = "com.espertech.esperhq-workq-" + name + "-" + "-ThreadGroup";
        this.threadGroup = new ThreadGroup(threadGroupName);
    }

    /**
     * {@inheritDoc}
     */
    public synchronized Thread newThread(Runnable runnable) {
        // Synchronized so that each thread from this factory gets a distinct counter value,
        // starting at 0, at the end of its name.
        String threadName = "com.espertech.esperhq-workq-" + name + "-" + "-Thread-" + currThreadCount;
        currThreadCount++;
        Thread t = new Thread(threadGroup, runnable, threadName);
        // Daemon threads do not keep the JVM running once all non-daemon threads have ended.
        t.setDaemon(true);

        if (log.isDebugEnabled()) {
            log.debug(".newThread Creating thread '" + threadName + " : " + t);
        }
        return t;
    }
}
