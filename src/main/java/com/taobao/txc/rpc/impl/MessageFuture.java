package com.taobao.txc.rpc.impl;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The answer awaited for one request: set once by the reader, read by the waiting caller.
 */
public class MessageFuture {
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile Object resultMessage;

    /**
     * The value is written before countDown, so the released waiter reads it. A second call
     * overwrites it but releases no one new.
     */
    public void setResultMessage(Object resultMessage) {
        this.resultMessage = resultMessage;
        done.countDown();
    }

    /**
     * The answer, or a Throwable when the request could not be sent.
     */
    public Object get(long timeout, TimeUnit unit) throws TimeoutException, InterruptedException {
        // The timeout is shown in ms, e.g. 3 SECONDS gives "no response in 3000 ms".
        if (!done.await(timeout, unit)) {
            throw new TimeoutException("no response in " + unit.toMillis(timeout) + " ms");
        }
        return resultMessage;
    }
}
