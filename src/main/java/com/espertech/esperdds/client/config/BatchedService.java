/*
 * Quality-of-service setting for batched delivery, holding an interval in milliseconds that
 * defaults to 1000 and an optional count that stays null unless set.
 */
package com.espertech.esperdds.client.config;

public class BatchedService extends QualityOfService {

    private long intervalMSec = 1000;
    private Integer count;

    public long getIntervalMSec() {
        return intervalMSec;
    }

    public void setIntervalMSec(long intervalMSec) {
        this.intervalMSec = intervalMSec;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }
}
