/*
 * Draws 200000 ids from one TxcSequenceWorker and checks that they strictly increase. The first
 * constructor argument must sit in bits 16 to 18 and the second in bits 19 to 21. The bits from 22
 * up, plus the given constant, must give a time between the start of the test and now.
 */
package com.taobao.txc.common.sequence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TxcSequenceWorkerTest {

    @Test
    public void idsIncreaseAndCarryDatacenterAndWorkerFromTheFirstCall() {
        long before = System.currentTimeMillis();
        TxcSequenceWorker worker = new TxcSequenceWorker(2, 5);
        long last = 0;
        for (int i = 0; i < 200000; i++) {
            long id = worker.nextId();
            assertTrue("id " + i + " not increasing: " + id, id > last);
            // For arguments 2 and 5 these fields add (5 << 19) + (2 << 16) = 2621440 + 131072 =
            // 2752512 to every id.
            assertEquals(5, (id >> 19) & 7);
            assertEquals(2, (id >> 16) & 7);
            last = id;
        }
        long ts = (last >> 22) + 1420041600000L;
        assertTrue(ts >= before - 1 && ts <= System.currentTimeMillis());
    }

    /**
     * Each field is three bits wide, so 8 must be refused as the first argument.
     */
    @Test(expected = IllegalArgumentException.class)
    public void rejectsWorkerIdAboveSeven() {
        new TxcSequenceWorker(8, 0);
    }
}
