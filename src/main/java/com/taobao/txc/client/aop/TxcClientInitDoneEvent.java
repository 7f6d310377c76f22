/*
 * Spring application event whose source is the ApplicationContext; the constructor only hands that
 * context on to ApplicationContextEvent.
 */
package com.taobao.txc.client.aop;

import org.springframework.context.ApplicationContext;
import org.springframework.context.event.ApplicationContextEvent;

/**
 * 该事件表示TxcClient初始化完成
 */
public class TxcClientInitDoneEvent extends ApplicationContextEvent {

    public TxcClientInitDoneEvent(ApplicationContext source) {
        super(source);
    }
}
