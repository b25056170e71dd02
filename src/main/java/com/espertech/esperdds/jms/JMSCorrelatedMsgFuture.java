/*
 * A one-shot future that is completed by fire and read by get. A latch with a count of one does
 * the waiting. The first get takes the message and then nulls both the latch and the message, so
 * later gets throw and later fires are dropped. Cancel releases any waiting get, which then
 * returns null.
 */
package com.espertech.esperdds.jms;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.jms.Message;

public class JMSCorrelatedMsgFuture implements Future<Message> {
    private volatile CountDownLatch latch = new CountDownLatch(1);
    private Message message;

    /**
     * A reply that comes after a get has timed out or the future was cancelled finds no latch and is dropped.
     */
    public void fire(Message message) {
        CountDownLatch local = latch;
        if (local == null) {
            return;
        }
        // Stored before countDown, so a thread woken from await sees it.
        this.message = message;
        local.countDown();
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        latch.countDown();
        latch = null;
        return true;
    }

    public boolean isCancelled() {
        return latch == null;
    }

    public boolean isDone() {
        return message != null || latch == null;
    }

    public Message get() throws InterruptedException, ExecutionException {
        if (latch == null) {
            throw new UnsupportedOperationException("Future has already been cancelled");
        }
        latch.await();
        Message local = message;
        latch = null;
        message = null;
        return local;
    }

    public Message get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        if (latch == null) {
            throw new UnsupportedOperationException("Future has already been cancelled");
        }
        // Whether await timed out is not checked: with nothing fired, get(1, SECONDS) returns null
        // after about a second instead of throwing TimeoutException.
        latch.await(timeout, unit);
        Message local = message;
        latch = null;
        message = null;
        return local;
    }
}
