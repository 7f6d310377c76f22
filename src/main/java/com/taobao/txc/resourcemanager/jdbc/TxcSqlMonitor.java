/*
 * Measures elapsed milliseconds: each getRtFromStart call returns time since the previous call and
 * since construction, as cost/total.
 */
package com.taobao.txc.resourcemanager.jdbc;

public final class TxcSqlMonitor {
	private final long start = System.currentTimeMillis();
	private long before = start;

	public String getRtFromStart() {
		long now = System.currentTimeMillis();
		try {
			// cost /total
			return String.format("%d/%d", now - before, now - start);
		} finally {
			before = now;
		}
	}
}
