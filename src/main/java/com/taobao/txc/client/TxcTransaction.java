/*
 * Facade for programmatic transactions. Factory methods check their arguments, obtain a TxcClient,
 * and record which string is used as the transaction group. begin, commit and rollback go to the
 * client's transaction manager, and begin names the transaction after the method that called it.
 * The getInstance variants share one lazily built wrapper, while the createInstance variants
 * return a new wrapper on each call.
 */
package com.taobao.txc.client;

import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.spring.CommonClient;

import java.util.HashSet;

import org.apache.commons.lang.StringUtils;

public class TxcTransaction extends CommonClient {

    private TxcClient txcClient = null;
    private String txcVgroup = null;

    private static volatile TxcTransaction _instance;

    public static TxcTransaction createInstance(String txcAppName, String txcVgroup, int mode, String accessKey, String secretKey) {
        // Group and both keys must be non-empty; the app name is not checked.
        if (StringUtils.isEmpty(txcVgroup) || StringUtils.isEmpty(accessKey) || StringUtils.isEmpty(secretKey)) {
            throw new RuntimeException("input parameter for create TxcTransaction is invalid!");
        }
        // Uses the process-wide TxcClient, so if one already exists these arguments are ignored
        // and only the wrapper is new.
        TxcClient txcClient = TxcClient.getInstance(txcAppName, txcVgroup, mode, null, accessKey, secretKey, 0);

        TxcTransaction txcTransaction = new TxcTransaction();
        txcTransaction.txcClient = txcClient;
        txcTransaction.txcVgroup = txcVgroup;
        return txcTransaction;
    }

    public static TxcTransaction getInstance(String txcAppName, String txcVgroup, int mode, String accessKey, String secretKey) {
        if (StringUtils.isEmpty(txcVgroup) || StringUtils.isEmpty(accessKey) || StringUtils.isEmpty(secretKey)) {
            throw new RuntimeException("input parameter for create TxcTransaction is invalid!");
        }
        // The first successful call fixes the wrapper and its group. Later calls still validate
        // their arguments but get the same object back whatever they pass.
        if (_instance == null) {
            synchronized (TxcTransaction.class) {
                if (_instance == null) {
                    TxcClient txcClient = TxcClient.getInstance(txcAppName, txcVgroup, mode, null, accessKey, secretKey, 0);
                    TxcTransaction txcTransaction = new TxcTransaction();
                    txcTransaction.txcClient = txcClient;
                    txcTransaction.txcVgroup = txcVgroup;
                    _instance = txcTransaction;
                }
            }
        }
        return _instance;
    }

    public static TxcTransaction getInstance(String txcAppName, String txcVgroup, String accessKey, String secretKey) {
        return getInstance(txcAppName, txcVgroup, TxcClient.AT_MODE, accessKey, secretKey);
    }

    public static TxcTransaction getInstance(String txcVgroup, String accessKey, String secretKey) {
        // The group doubles as the app name, and the mode is AT.
        return getInstance(txcVgroup, txcVgroup, accessKey, secretKey);
    }


    public static TxcTransaction createInstance(String txcAppName, String txcServerGroup) {
        if(StringUtils.isEmpty(txcAppName)||StringUtils.isEmpty(txcServerGroup)){
            throw new RuntimeException("input parameter for create TxcTransaction is invalid!");
        }
        // A fresh client in AT mode with null keys, so its keys come from the txc.accesskey and
        // txc.secretkey properties.
        TxcClient txcClient = TxcClient.createInstance(txcAppName, txcServerGroup, TxcClient.AT_MODE, new HashSet<>(), null, null, 0);

        TxcTransaction txcTransaction = new TxcTransaction();
        txcTransaction.txcClient = txcClient;
        // The app name, not the server group, is recorded as the transaction group.
        txcTransaction.txcVgroup = txcAppName;
        return txcTransaction;
    }

    public static TxcTransaction getInstance(String txcAppName, String txcServerGroup) {
        if(StringUtils.isEmpty(txcAppName)||StringUtils.isEmpty(txcServerGroup)){
            throw new RuntimeException("input parameter for create TxcTransaction is invalid!");
        }
        if(_instance==null) {
            synchronized (TxcTransaction.class) {
                if(_instance==null) {
                    // The singleton path in AT mode, recording the app name as the group like
                    // createInstance does.
                    TxcClient txcClient = TxcClient.getInstance(txcAppName, txcServerGroup, TxcClient.AT_MODE);
                    TxcTransaction txcTransaction = new TxcTransaction();
                    txcTransaction.txcClient = txcClient;
                    txcTransaction.txcVgroup = txcAppName;
                    _instance = txcTransaction;
                }
            }
        }
        return _instance;
    }
    public void begin(long timeout) throws TxcException {
        // The caller's class and method become the transaction name passed to the manager.
        String txcInst = getMethodFullName();
        txcClient.getTxcTransactionManager().begin(timeout, txcVgroup, txcInst);
    }

    public void commit( ) throws TxcException {
        txcClient.getTxcTransactionManager().commit();
    }

    public void rollback() throws TxcException {
        txcClient.getTxcTransactionManager().rollback();
    }

    private String getMethodFullName() {
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        if (stackTraceElements.length < 4) {
            throw new RuntimeException("caller stack is incomplete!");
        }

        // Index 0 is Thread.getStackTrace, 1 is getMethodFullName, 2 is begin and 3 is whoever
        // called begin. Example: begin called from OrderService.place gives "OrderService.place"
        // with its package prefix.
        StackTraceElement caller = stackTraceElements[3];
        return caller.getClassName() + "." + caller.getMethodName();
    }
}
