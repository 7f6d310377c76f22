package com.taobao.txc.resourcemanager.executor;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.exception.TxcLockConflictException;

import java.sql.SQLException;

/**
 * Back-off between retries on a global lock conflict, one instance per retry loop. The wait grows
 * from 10 ms to 100 ms per try; after 10 s in all it gives up, so a local transaction holding row
 * locks does not wait forever for a global lock whose owner may need those rows to roll back.
 */
public class SpinLockHelper {
    private static final LoggerWrap logger = LoggerInit.logger;
    private static final long MAX_WAIT_MS = 10000L;

    private final long start = System.currentTimeMillis();
    private long interval = 10L;
    /**
     * Counts every call, including the one that gives up; it appears only in the log line.
     */
    private int times = 0;

    public SpinLockHelper() {
    }

    public void sleep(TxcLockConflictException e) throws SQLException {
        times++;
        // Elapsed time is checked before the sleep, so the last sleep can take the total a little
        // past 10 s before the next conflict ends the loop.
        if (System.currentTimeMillis() - start >= MAX_WAIT_MS) {
            logger.warn(String.format("lock conflict, give up after %d tries: %s", times, e.getMessage()));
            throw new SQLException("lock conflict, retry timeout: " + e.getMessage(), e);
        }
        try {
            Thread.sleep(interval);
        } catch (InterruptedException ie) {
            // Restores the interrupt flag so code further up still sees it.
            Thread.currentThread().interrupt();
            throw new SQLException("interrupted while waiting for lock", e);
        }
        // Waits run 10, 20, 40, 80, then 100 ms for every later try.
        interval = Math.min(interval * 2, 100L);
    }
}
