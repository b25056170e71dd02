/*
 * Wraps a fixed-size thread pool that runs submitted publishing tasks, or runs them on the
 * caller's thread when the configured thread count is zero or less. Tasks go straight into the
 * pool's blocking queue, where the core threads started in the constructor take them. After
 * destroy, submit drops tasks with a warning.
 */
package com.espertech.esperdds.publish;

import com.espertech.esperdds.client.config.WorkQueue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PublisherWorkQueue {
    private static Log log = LogFactory.getLog(PublisherWorkQueue.class);

    private WorkQueue config;

    private BlockingQueue<Runnable> workQueue;
    private ThreadPoolExecutor threadpool;
    private boolean isDestroyed;

    public PublisherWorkQueue(WorkQueue config) {
        this.config = config;

        // With no threads configured, neither the queue nor the pool is created, and submit
        // executes tasks inline.
        if (config.getNumThreads() > 0) {
            workQueue = new LinkedBlockingQueue<Runnable>();
            ThreadFactory threadFactory = new PublisherWorkQueueThreadFactory("EsperDDS");
            threadpool = new ThreadPoolExecutor(config.getNumThreads(), config.getNumThreads(),
                    60000, TimeUnit.SECONDS,
                    workQueue,
                    threadFactory);
            // Core threads must already be running, because submit adds tasks to the queue
            // directly instead of calling execute; without these threads nothing would take the
            // tasks.
            threadpool.prestartAllCoreThreads();
        }

    }

    /**
     * Clears pending tasks first so they are discarded rather than run, then waits up to two
     * seconds for running tasks before interrupting them.
     */
    public void destroy() {
        log.debug("Shutting down threadpool and queue");
        isDestroyed = true;

        if (workQueue != null) {
            workQueue.clear();
        }

        if (threadpool != null) {
            threadpool.shutdown();
            try {
                threadpool.awaitTermination(2, TimeUnit.SECONDS);
                threadpool.shutdownNow();
            }
            catch (InterruptedException e) {
                log.info(e);
            }
        }
        threadpool = null;
        workQueue = null;
    }

    public void submit(Runnable runnable) {
        // Checked before the inline path, so even a zero-thread queue rejects work once it is
        // destroyed.
        if (isDestroyed) {
            log.warn("Service has been destroyed, not accepting runnable " + runnable.getClass().toString());
            return;
        }
        if (config.getNumThreads() <= 0) {
            log.debug("Executing inline task " + runnable.getClass());
            runnable.run();
            return;
        }
        if (workQueue == null) {
            log.warn("Queue has been destroyed, not accepting runnable " + runnable.getClass().toString());
            return;
        }
        workQueue.add(runnable);
    }
}
