package com.taobao.txc.common.config;

import java.util.concurrent.Executor;

/**
 * Listener on one (group, dataId) of the config store; told the new content when it changes.
 */
public interface ITxcManagerListener {

    Executor getExecutor();

    void receiveConfigInfo(String content);
}
