package com.taobao.txc.resourcemanager.limit;

import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.message.RegisterMessage;

/**
 * Hook around branch registration. No limitation is configured, so every message passes, and a
 * failure is never swallowed: it is rethrown so that no branch id 0 reaches the caller.
 */
public class ClientLimitationHelper {
    private static final ClientLimitationHelper instance = new ClientLimitationHelper();

    /**
     * Private, so the eager instance above is the only one.
     */
    private ClientLimitationHelper() {
    }

    public static ClientLimitationHelper getInstance() {
        return instance;
    }

    /**
     * Accepts every message; nothing is checked before registration.
     */
    public void handleMessage(RegisterMessage message) {
    }

    /**
     * Unchecked throwables keep their type; only checked ones are wrapped in TxcException.
     */
    public void handleException(RegisterMessage message, Throwable th) {
        if (th instanceof RuntimeException) {
            throw (RuntimeException) th;
        }
        if (th instanceof Error) {
            throw (Error) th;
        }
        throw new TxcException(th);
    }
}
