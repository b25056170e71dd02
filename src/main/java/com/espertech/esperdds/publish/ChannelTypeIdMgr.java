/*
 * Hands out type ids in sequence 1, 2, 3, each call returning the next.
 */
package com.espertech.esperdds.publish;

public class ChannelTypeIdMgr {
    private int currentTypeId = 1;

    public int getNewTypeId() {
        return currentTypeId++;
    }
}
