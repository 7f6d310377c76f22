/*
 * Pairs a method with its TxcTransaction annotation; TransactionTxcInterceptor matches invoked
 * methods against this method by name and parameter types and passes the annotation's timeout to
 * begin.
 */
package com.taobao.txc.client.aop;

import com.taobao.txc.client.aop.annotation.TxcTransaction;

import java.lang.reflect.Method;

/**
 * An annotated method and its annotation, as found by the scanner.
 */
public class MethodDesc {
    private final TxcTransaction txcTransaction;

    private final Method method;

    public MethodDesc(TxcTransaction txcTransaction, Method method) {
        this.txcTransaction = txcTransaction;
        this.method = method;
    }

    public TxcTransaction getTxcTransaction() {
        return txcTransaction;
    }

    public Method getMethod() {
        return method;
    }
}
