package com.taobao.txc.common.analyze;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Timing and sequence numbers for analyze records: getLastCost gives the milliseconds since this
 * thread's previous call, getNextSequence a process-wide increasing number.
 */
public class AnalyzeLogger {
    private static final AnalyzeLogger instance = new AnalyzeLogger();

    private final AtomicLong sequence = new AtomicLong();
    /**
     * The start point is taken lazily, so each thread's first getLastCost returns about 0.
     */
    private final ThreadLocal<Long> lastPoint = ThreadLocal.withInitial(System::currentTimeMillis);

    public static AnalyzeLogger getInstance() {
        return instance;
    }

    public long getLastCost() {
        long now = System.currentTimeMillis();
        long cost = now - lastPoint.get();
        lastPoint.set(now);
        return cost;
    }

    public long getNextSequence() {
        // The first number handed out is 1.
        return sequence.incrementAndGet();
    }
}
