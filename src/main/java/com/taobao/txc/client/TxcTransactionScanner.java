package com.taobao.txc.client;

import com.taobao.txc.client.aop.TxcTransactionScaner;

/**
 * Adds no behaviour; every constructor passes its arguments straight to TxcTransactionScaner.
 */
public class TxcTransactionScanner extends TxcTransactionScaner{
	private static final long serialVersionUID = 128120528536270317L;

	public TxcTransactionScanner() {
	}

	/**
	 * 
	 * @param txcServerGroup txc的servicegroup配置项
	 */
	public TxcTransactionScanner(String txcServerGroup) {
		super(txcServerGroup);
	}

	/**
	 * 
	 * @param txcServerGroup txc的servicegroup配置项
	 * @param mode 运行mode,目前支持AT、MT、SERVICE(仅仅作为rpc服务被其他txc应用来调用时候使用),支持组合,如：
	 * <li>默认：1</li>
	 * <li>AT: 1</li>
	 * <li>AT&MT: 3</li>
	 * <li>AT&SERVICE: 5</li>
	 * <li>MT&SERVICE: 6</li>
	 * <li>AT&MT&SERVICE: 7</li>
	 * 
	 */
	public TxcTransactionScanner(String txcServerGroup, int mode) {
		// Mode uses the same bit flags as TxcClient: 1 AT, 2 MT, 4 SERVICE. SERVICE on its own
		// does not set up a transaction-starting client.
		super(txcServerGroup, mode);
	}

	/**
	 * 
	 * @param txcAppName 应用名称 txc的key
	 * @param defaultServerGroup txc的servicegroup配置项
	 */
	public TxcTransactionScanner(String txcAppName, String defaultServerGroup) {
		super(txcAppName, defaultServerGroup);
	}

	/**
	 * 
	 * @param txcAppName 应用名称
	 * @param txcServerGroup txc的servicegroup配置项
	 * @param mode 运行mode,目前支持AT、MT、SERVICE(仅仅作为rpc服务被其他txc应用来调用时候使用),支持组合,如：
	 * <li>默认：1</li>
	 * <li>AT: 1</li>
	 * <li>AT&MT: 3</li>
	 * <li>AT&SERVICE: 5</li>
	 * <li>MT&SERVICE: 6</li>
	 * <li>AT&MT&SERVICE: 7</li>
	 * 
	 */
	public TxcTransactionScanner(String txcAppName, String txcServerGroup, int mode) {
		super(txcAppName, txcServerGroup, mode);
	}

	/**
	 *
	 * @param txcAppName 应用名称
	 * @param txcServerGroup txc的servicegroup配置项
	 * @param mode 运行mode,目前支持AT、MT、SERVICE(仅仅作为rpc服务被其他txc应用来调用时候使用),支持组合,如：
	 * <li>默认：1</li>
	 * <li>AT: 1</li>
	 * <li>AT&MT: 3</li>
	 * <li>AT&SERVICE: 5</li>
	 * <li>MT&SERVICE: 6</li>
	 * <li>AT&MT&SERVICE: 7</li>
	 *
	 */
	public TxcTransactionScanner(String txcAppName, String txcServerGroup, int mode,int isolation) {
		// The isolation value is passed on unchanged; its meaning depends on the parent class.
		super(txcAppName, txcServerGroup, mode,isolation);
	}

	public TxcTransactionScanner(String txcAppName, String vgroup, int mode, String url) {
		super(txcAppName, vgroup, mode, url);
	}


}
