/*
 * Event that MTRelationShipManager publishes, with the application context as source, once its
 * resource manager's init() returns.
 */
package com.taobao.txc.client.aop;

import org.springframework.context.ApplicationContext;
import org.springframework.context.event.ApplicationContextEvent;

/**
 * 该事件表示MT资源管理器初始化完成
 */
public class TxcClientMTInitDoneEvent extends ApplicationContextEvent{

	public TxcClientMTInitDoneEvent(ApplicationContext source) {
		super(source);
	}

}
