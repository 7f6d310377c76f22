package com.taobao.txc.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.taobao.eagleeye.EagleEye;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;

public class TxcContextTest {

    @Test
    public void bindAndUnbindThroughLoadedProvider() throws Exception {
        assertFalse(TxcContext.inTxcEnv());
        TxcContext.bind("127.0.0.1:8091:42", "rule1");
        assertEquals("127.0.0.1:8091:42", TxcContext.getCurrentXid());
        assertEquals(42L, TxcContext.getTransactionId());
        assertEquals("rule1", TxcContext.getTxcRule());
        assertTrue(TxcContext.inTxcEnv() && TxcContext.inTxcTransaction());
        // kept in EagleEye's thread data, so the provider from META-INF/services is in use
        assertTrue(EagleEye.getUserData("TXC_XID") != null);

        AtomicReference<String> other = new AtomicReference<String>("unset");
        // The new thread must see null, because the binding belongs to the thread that called
        // bind.
        Thread t = new Thread(() -> other.set(TxcContext.getCurrentXid()));
        t.start();
        t.join();
        assertNull(other.get());

        TxcContext.unbind();
        assertNull(TxcContext.getCurrentXid());
        assertNull(TxcContext.getTxcRule());
        assertFalse(TxcContext.inTxcTransaction());
    }
}
