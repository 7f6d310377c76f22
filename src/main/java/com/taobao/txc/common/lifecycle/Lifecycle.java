/*
 * Declares a component's setup, its teardown and a check for whether setup has run.
 */
package com.taobao.txc.common.lifecycle;

/**
 * the life cycle
 */
public interface Lifecycle {

    public void init();

    public void destroy();

    public boolean isInited();
}
