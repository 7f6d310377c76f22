package com.taobao.txc.common;

/**
 * A global transaction id is "ip:port:tranId": the address of the server owning the transaction,
 * then its number there.
 */
public class TxcXID {

    /**
     * An xid owned by no server (loopback address, port 0), e.g. for journal rows.
     */
    public static String generateXID(long tranId) {
        return "127.0.0.1:0:" + tranId;
    }

    public static String getServerAddress(String xid) {
        if (xid == null) {
            return null;
        }
        return xid.substring(0, xid.lastIndexOf(':'));
    }

    public static long getTransactionId(String xid) {
        if (xid == null) {
            return -1;
        }
        // A tail that is not a number throws NumberFormatException.
        return Long.parseLong(xid.substring(xid.lastIndexOf(':') + 1));
    }
}
