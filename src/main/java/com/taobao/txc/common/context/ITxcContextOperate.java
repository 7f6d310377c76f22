package com.taobao.txc.common.context;

/**
 * Thread-bound user data that carries the transaction context; providers are listed in
 * META-INF/services and the first one whose isSucessed() is true is used.
 */
public interface ITxcContextOperate {
    String getUserData(String key);

    String putUserData(String key, String value);

    String removeUserData(String key);

    Object getRpcContext();

    /**
     * Checked per provider in service-list order; returning false makes the next provider be tried
     * instead.
     */
    boolean isSucessed();
}
