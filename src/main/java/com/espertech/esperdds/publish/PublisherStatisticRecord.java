/*
 * Mutable counters for published rows, bytes, messages, events and manifests, plus a time value.
 * Writers call add under the object's lock, and readers call getCopy to get a consistent snapshot.
 */
package com.espertech.esperdds.publish;

public class PublisherStatisticRecord {
    public PublisherStatisticRecord() {
    }

    public PublisherStatisticRecord(long numRow, long time, long numBytes, long numMsgs, long numEvents, long numManifests) {
        this.numRow = numRow;
        this.time = time;
        this.numBytes = numBytes;
        this.numMsgs = numMsgs;
        this.numEvents = numEvents;
        this.numManifests = numManifests;
    }

    private long numRow;
    private long time;
    private long numBytes;
    private long numMsgs;
    private long numEvents;
    private long numManifests;

    public long getNumRow() {
        return numRow;
    }

    public long getTime() {
        return time;
    }

    public long getNumBytes() {
        return numBytes;
    }

    public long getNumMsgs() {
        return numMsgs;
    }

    public long getNumEvents() {
        return numEvents;
    }

    public long getNumManifests() {
        return numManifests;
    }

    /**
     * Synchronized with add, so all six values in the copy come from the same moment.
     */
    public synchronized PublisherStatisticRecord getCopy() {
        return new PublisherStatisticRecord(numRow, time, numBytes, numMsgs, numEvents, numManifests);
    }

    /**
     * Counters accumulate, but time is overwritten with the latest value and numRow is left
     * unchanged. For example, numBytes 100 followed by add(t, 50, 2, 3, 1) gives 150 bytes, two
     * more messages, three more events, one more manifest and time t.
     */
    public synchronized void add(long time, int numBytes, int numMsgs, long numEvents, long numManifests) {
        this.time = time;
        this.numBytes += numBytes;
        this.numMsgs += numMsgs;
        this.numEvents += numEvents;
        this.numManifests += numManifests;
    }
}
