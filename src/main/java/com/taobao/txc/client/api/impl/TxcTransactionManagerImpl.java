/*
 * Turns begin, commit and rollback into request messages sent through a TxcClientMessageSender,
 * and waits up to 30 seconds for each answer. The sender must be set on the single shared instance
 * before any call, and init checks that it was. begin stores the returned xid in TxcContext, and
 * commit and rollback read it back from there. They must therefore run on the same thread as
 * begin, and each clears the binding in a finally block even when the server call fails.
 */
package com.taobao.txc.client.api.impl;

import com.taobao.txc.client.api.TxcTransactionManager;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.TxcXID;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.message.AbstractResultMessage;
import com.taobao.txc.common.message.BeginMessage;
import com.taobao.txc.common.message.BeginResultMessage;
import com.taobao.txc.common.message.GlobalCommitMessage;
import com.taobao.txc.common.message.GlobalRollbackMessage;
import com.taobao.txc.common.message.ResultCode;
import com.taobao.txc.rpc.api.TxcClientMessageSender;

/**
 * The process's transaction manager: begin asks any server of the group for an xid and binds it to
 * the thread; commit and rollback go to the server named in the xid, which answers once every
 * branch has answered, and always unbind.
 */
public class TxcTransactionManagerImpl implements TxcTransactionManager {

    private static final LoggerWrap logger = LoggerInit.logger;

    /**
     * Timeout in milliseconds for each server call; it is separate from the transaction timeout
     * that begin sends.
     */
    private static final long RPC_TIMEOUT = 30 * 1000;

    private static final TxcTransactionManagerImpl instance = new TxcTransactionManagerImpl();

    private TxcClientMessageSender clientMessageSender;

    private TxcTransactionManagerImpl() {
    }

    public static TxcTransactionManagerImpl getInstance() {
        return instance;
    }

    public void setClientMessageSender(TxcClientMessageSender clientMessageSender) {
        this.clientMessageSender = clientMessageSender;
    }

    /**
     * Fails at startup when no sender was set, rather than at the first transaction.
     */
    public void init() {
        if (clientMessageSender == null) {
            throw new TxcException("TxcTransactionManager needs a client message sender");
        }
    }

    @Override
    public void begin(long timeout, String group, String txcInst) {
        // The group is sent as the app name of the begin request.
        BeginMessage message = new BeginMessage();
        message.setTimeout(timeout);
        message.setAppName(group);
        message.setTxcInst(txcInst);
        // A null address lets the sender pick any server; the returned xid names the owning server
        // (see TxcXID), which is how commit and rollback find it again.
        BeginResultMessage result = (BeginResultMessage) call(null, message);
        // No rollback rule is bound, so TxcContext.bind removes any rule left on this thread from
        // an earlier binding.
        TxcContext.bind(result.getXid(), null);
        logger.info("begin global transaction " + result.getXid() + " for " + txcInst);
    }

    @Override
    public void commit() {
        String xid = currentXid();
        GlobalCommitMessage message = new GlobalCommitMessage();
        message.setTranId(TxcXID.getTransactionId(xid));
        try {
            call(TxcXID.getServerAddress(xid), message);
            logger.info("global transaction " + xid + " committed");
        } finally {
            // Unbinding in finally leaves the thread outside any transaction even when commit
            // fails, so a later commit or rollback on this thread finds no xid.
            TxcContext.unbind();
        }
    }

    @Override
    public void rollback() {
        String xid = currentXid();
        GlobalRollbackMessage message = new GlobalRollbackMessage();
        message.setTranId(TxcXID.getTransactionId(xid));
        try {
            call(TxcXID.getServerAddress(xid), message);
            logger.info("global transaction " + xid + " rolled back");
        } finally {
            TxcContext.unbind();
        }
    }

    private String currentXid() {
        String xid = TxcContext.getCurrentXid();
        // A commit or rollback with no begin before it on this thread stops here, before any
        // message is built.
        if (xid == null) {
            throw new TxcException("not in a global transaction");
        }
        return xid;
    }

    /**
     * Sends to serverAddress (any server when null); a failed send or a result other than OK
     * becomes a TxcException.
     */
    private AbstractResultMessage call(String serverAddress, Object request) {
        Object response;
        try {
            // Sender overload without an address for begin, and with the owning server's address
            // for commit and rollback.
            response = serverAddress == null ? clientMessageSender.invoke(request, RPC_TIMEOUT)
                : clientMessageSender.invoke(serverAddress, request, RPC_TIMEOUT);
        } catch (TxcException e) {
            // A TxcException passes through unchanged; any other exception is wrapped with the
            // request text, so callers only ever see TxcException.
            throw e;
        } catch (Exception e) {
            throw new TxcException(e, "txc server call failed: " + request);
        }
        // A null answer also ends here, because instanceof is false for null.
        if (!(response instanceof AbstractResultMessage)) {
            throw new TxcException("unexpected answer " + response + " to " + request);
        }
        AbstractResultMessage result = (AbstractResultMessage) response;
        // Any code other than OK becomes the exception, carrying that code and the server's
        // message.
        if (result.getResult() != ResultCode.OK.getValue()) {
            throw new TxcException(result.getResult(), result.getMsg());
        }
        return result;
    }
}
