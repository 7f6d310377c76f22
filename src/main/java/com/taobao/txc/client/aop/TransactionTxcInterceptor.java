package com.taobao.txc.client.aop;

import com.taobao.txc.client.TxcClientContext;
import com.taobao.txc.client.api.TxcTransactionManager;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.util.string.TxcString;
import com.taobao.txc.rpc.impl.RpcClient;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

/**
 * Runs each annotated method of a proxied bean in a global transaction: begin, proceed, then
 * commit, or rollback and rethrow when the method throws. Other methods, methods called inside a
 * global transaction (they join it), and every method while TXC is disabled or degraded, only
 * proceed.
 */
public class TransactionTxcInterceptor implements MethodInterceptor {
    private static final LoggerWrap logger = LoggerInit.logger;

    private final List<MethodDesc> methodDescList;

    public TransactionTxcInterceptor(List<MethodDesc> methodDescList) {
        this.methodDescList = methodDescList;
    }

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        // These calls proceed without a begin: a method not in the list, a call made inside an
        // existing global transaction, or any call while TXC is off or degraded. This is how
        // nested annotated calls join the outer transaction.
        MethodDesc desc = findMethodDesc(invocation.getMethod());
        if (desc == null || TxcContext.inTxcTransaction() || TxcClientContext.isTxcDisabled()
                || TxcClientContext.getTxcApplicationContext().isTxcDegraded()) {
            return invocation.proceed();
        }
        TxcTransactionManager tm = TxcClientContext.getTxcApplicationContext().getTxcTransactionManager();
        // The annotation's timeout and the RPC vgroup go to the server, and the method string
        // records which method began the transaction.
        tm.begin(desc.getTxcTransaction().timeout(), RpcClient.getVgroup(),
                TxcString.makeTxcAnnoMethodStr(desc.getMethod()));
        Object result;
        try {
            result = invocation.proceed();
        } catch (Throwable t) {
            // A failed rollback is only logged, so the caller still gets the method's own
            // throwable rather than the rollback error.
            try {
                tm.rollback();
            } catch (Throwable e) {
                logger.warn("rollback after " + t + " failed: " + e.getMessage());
            }
            throw t;
        }
        // Commit runs outside the try. If it throws, no rollback is attempted and the commit error
        // reaches the caller.
        tm.commit();
        return result;
    }

    /**
     * Matches by name and parameter types: a JDK proxy hands over the interface method, while the
     * scanner recorded the target class's method.
     */
    private MethodDesc findMethodDesc(Method method) {
        // Linear scan on every call, and the first matching entry wins.
        for (MethodDesc desc : methodDescList) {
            Method m = desc.getMethod();
            if (m.getName().equals(method.getName())
                    && Arrays.equals(m.getParameterTypes(), method.getParameterTypes())) {
                return desc;
            }
        }
        return null;
    }
}
