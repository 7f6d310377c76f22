package com.taobao.txc.client.aop.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public bean method that runs in a global transaction: TxcTransactionScaner proxies the
 * bean and TransactionTxcInterceptor begins before the method, commits after it, and rolls back
 * when it throws.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TxcTransaction {

    /**
     * Timeout of the global transaction in milliseconds.
     */
    long timeout() default 60000;
}
