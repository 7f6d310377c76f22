package com.taobao.txc.common.config;

/**
 * Receives the value of a config rule once when it is looked up and again whenever it changes.
 */
public interface IConfigCallback {

    /**
     * Both the first value and every later change arrive here, so handle them alike.
     */
    void callback(String content);
}
