/*
 * Generates 64-bit ids that rise with time by packing a millisecond offset, a datacenter id, a
 * worker id and a per-millisecond counter into one long. A background daemon thread keeps
 * refreshing a cached clock value, and nextId reads only that cache, never the system clock
 * directly. nextId is synchronized, so all callers share one counter and last-timestamp pair, and
 * when the counter runs out within a millisecond it spins until the cache moves on.
 */
package com.taobao.txc.common.sequence;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * twitter sequence算法
 */
public class TxcSequenceWorker {
    //base time
    private final long twepoch = 1420041600000L;

    // worker id bit size
    private final long workerIdBits = 3L;

    // datacenter id bit size
    private final long datacenterIdBits = 3L;

    // the max worker id
    private final long maxWorkerId = -1L ^ (-1L << workerIdBits);

    // the max datacenter id
    private final long maxDatacenterId = -1L ^ (-1L << datacenterIdBits);

    // the sequence bit size
    private final long sequenceBits = 16L;

    /**
     * Bit layout from low to high: 16 sequence bits, the worker id at shift 16, the datacenter id
     * at shift 19 and the time offset at shift 22; the mask is 65535.
     */
    private final long workerIdShift = sequenceBits;
    private final long datacenterIdShift = sequenceBits + workerIdBits;
    private final long timestampLeftShift = sequenceBits + workerIdBits + datacenterIdBits;
    private final long sequenceMask = -1L ^ (-1L << sequenceBits);

    /**
     * Both ids are fixed at construction and checked to fit in three bits, so each lies in 0..7.
     */
    private long workerId;
    private long datacenterId;
    /**
     * The counter within the current millisecond and the millisecond used for the previous id;
     * both are guarded by nextId's lock.
     */
    private long sequence = 0L;
    private long lastTimestamp = -1L;

    /**
     * Written by the scheduler thread and read by nextId; volatile makes each new value visible to
     * the reading threads.
     */
    private volatile long currentTimestamp;

    /**
     * the worker id and the data center
     *
     * @param workerId     the worker id
     * @param datacenterId the data center
     */
    public TxcSequenceWorker(long workerId, long datacenterId) {

        if (workerId > maxWorkerId || workerId < 0) {
            throw new IllegalArgumentException(String.format("worker Id can't be greater than %d or less than 0", maxWorkerId));
        }

        if (datacenterId > maxDatacenterId || datacenterId < 0) {
            throw new IllegalArgumentException(String.format("datacenter Id can't be greater than %d or less than 0", maxDatacenterId));
        }

        this.workerId = workerId;
        this.datacenterId = datacenterId;
        this.currentTimestamp = System.currentTimeMillis();
        // refresh the cached timestamp every 10 microseconds
        Executors.newScheduledThreadPool(1, r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }).scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    currentTimestamp = System.currentTimeMillis();
                } catch (Throwable e) {
                }
            }
        }, 0, 10, TimeUnit.MICROSECONDS);
    }

    /**
     * method nextId.
     *
     * @return the id
     */
    public synchronized long nextId() {
        long timestamp = getCurrentTimestamp();
        // Ids built from an earlier time could collide with ids already issued, so the call fails
        // instead.
        if (timestamp < lastTimestamp) {
            throw new RuntimeException(String.format("Clock moved backwards.  Refusing to generate id for %d milliseconds", (lastTimestamp - timestamp))) ;
        }

        if (lastTimestamp == timestamp) {
            // Within one millisecond the counter counts up; after 65535 the mask wraps it to 0,
            // and the call waits for a later millisecond so the time and counter pair stays
            // unique.
            sequence = (sequence + 1) & sequenceMask;
            if (sequence == 0) {
                timestamp = tilNextMillis(lastTimestamp);
            }
        } else {
            sequence = 0L;
        }

        lastTimestamp = timestamp;

        // Example: offset 1000 ms, datacenter 1, worker 2, sequence 5 gives 4194304000 + 524288 +
        // 131072 + 5 = 4194959365.
        return ((timestamp - twepoch) << timestampLeftShift) | (datacenterId << datacenterIdShift) | (workerId << workerIdShift) | sequence;
    }

    private long tilNextMillis(long lastTimestamp) {
        long timestamp = getCurrentTimestamp();

        // Busy-waits on the cached value, so progress depends on the refresh thread advancing it.
        while (timestamp <= lastTimestamp) {
            timestamp = getCurrentTimestamp();
        }

        return timestamp;
    }

    private long getCurrentTimestamp() {
        return currentTimestamp;
    }

    /**
     * simple throughput test
     */
    public static void main(String[] args) {

        final TxcSequenceWorker idWorker = new TxcSequenceWorker(0, 0);
        int threadNum = 100;
        final long loop = 1000000;
        System.out.println("threadNum:" + threadNum);
        long start = System.currentTimeMillis();
        final CountDownLatch countDownLatch = new CountDownLatch(threadNum);
        for (int i = 0; i < threadNum; i++) {
            Thread t = new Thread() {
                public void run() {
                    try {
                        for (long i = 0; i < loop; i++) {
                            idWorker.nextId();
                        }
                    } finally {
                        countDownLatch.countDown();
                    }
                }
            };
            t.start();
        }
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // Reports calls per second: 100 threads each make 1000000 calls, and that total times
            // 1000 is divided by the elapsed milliseconds.
            System.out.println("tps:" + (loop * threadNum * 1000) / (System.currentTimeMillis() - start) + " times.");
        }
    }
}
