/*
 * Keeps the current transaction's xid and rollback rule as two user-data entries of an
 * ITxcContextOperate chosen once, when the class loads. bind, unbind and every getter go through
 * that provider. If no provider reports success, class initialization fails with
 * IllegalStateException.
 */
package com.taobao.txc.common;

import com.taobao.txc.common.context.ITxcContextOperate;
import com.taobao.txc.common.util.serviceloader.EnhancedServiceLoader;

/**
 * The global transaction bound to the current thread: its xid and optional rollback rule, kept
 * through the first working ITxcContextOperate provider.
 */
public class TxcContext {
    private static final String KEY_XID = "TXC_XID";
    private static final String KEY_RULE = "TXC_RULE";

    private static final ITxcContextOperate operate = loadOperate();

    private static ITxcContextOperate loadOperate() {
        for (ITxcContextOperate o : EnhancedServiceLoader.loadAll(ITxcContextOperate.class)) {
            // Providers are tried in the order the loader returns them; the first whose isSucessed
            // is true is used.
            if (o.isSucessed()) {
                return o;
            }
        }
        throw new IllegalStateException("no usable " + ITxcContextOperate.class.getName() + " provider");
    }

    public static void bind(String xid, String txcRule) {
        operate.putUserData(KEY_XID, xid);
        // Removing the entry on null keeps a rule from an earlier binding from carrying over into
        // this one.
        if (txcRule == null) {
            operate.removeUserData(KEY_RULE);
        } else {
            operate.putUserData(KEY_RULE, txcRule);
        }
    }

    public static void unbind() {
        operate.removeUserData(KEY_XID);
        operate.removeUserData(KEY_RULE);
    }

    public static String getCurrentXid() {
        return operate.getUserData(KEY_XID);
    }

    public static long getTransactionId() {
        // With no xid bound this returns -1, as TxcXID does for null.
        return TxcXID.getTransactionId(getCurrentXid());
    }

    public static String getTxcRule() {
        return operate.getUserData(KEY_RULE);
    }

    public static boolean inTxcEnv() {
        return getCurrentXid() != null;
    }

    public static boolean inTxcTransaction() {
        return getCurrentXid() != null;
    }
}
