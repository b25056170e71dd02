package com.espertech.esperdds.client.config;

/**
 * Publisher work queue settings. Defaults to 2 threads; zero or fewer runs each task on the
 * submitting thread.
 */
public class WorkQueue {

    private int numThreads = 2;

    public int getNumThreads() {
        return numThreads;
    }

    public void setNumThreads(int numThreads) {
        this.numThreads = numThreads;
    }
}
