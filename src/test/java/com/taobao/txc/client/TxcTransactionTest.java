package com.taobao.txc.client;

import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.stubs.StandIns;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class TxcTransactionTest {

    private static StandIns standIns;

    @BeforeClass
    public static void startStandIns() {
        // Started once for the class with the same vgroup that getInstance uses below.
        standIns = StandIns.start("tm_group");
    }

    @AfterClass
    public static void stopStandIns() {
        standIns.stop();
    }

    /**
     * begin binds an xid naming the coordinator, commit and rollback unbind it; ending without a
     * transaction is refused; with the coordinator gone begin fails at once.
     */
    @Test
    public void beginCommitRollback() throws Exception {
        TxcTransaction tx = TxcTransaction.getInstance("test_app", "tm_group", 0, "ak", "sk");
        tx.begin(60000);
        // The xid starts with the coordinator's address followed by ':'.
        assertTrue(TxcContext.getCurrentXid(), TxcContext.getCurrentXid().startsWith(standIns.tc().getAddress() + ":"));
        tx.commit();
        assertNull(TxcContext.getCurrentXid());

        tx.begin(60000);
        tx.rollback();
        assertNull(TxcContext.getCurrentXid());
        // After rollback no transaction is bound, so commit is refused.
        expectTxcException(tx::commit, "not in a global transaction");

        standIns.tc().stop();
        Thread.sleep(500); // the client sees its channel closed, as it would between two user calls
        long start = System.currentTimeMillis();
        expectTxcException(() -> tx.begin(60000), "can not connect");
        // Below the 30 s registration timeout and above the 10 s connect timeout, so the failure
        // must come from connecting rather than from waiting for a reply.
        assertTrue(System.currentTimeMillis() - start < 15000);
        assertNull(TxcContext.getCurrentXid());
    }

    private static void expectTxcException(Runnable r, String text) {
        try {
            r.run();
            fail("expected " + text);
        } catch (TxcException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(text));
        }
    }
}
