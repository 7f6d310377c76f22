/*
 * Publishes and withdraws server addresses under a group, and delivers a group's address list to
 * an AddressWatcher.
 */
package com.taobao.txc.rpc.util;

public interface AddressManager {

    public void publish(String group, String address);

    public void unpublish(String group, String address);

    public void getAddressList(String group, AddressWatcher watcher) throws InterruptedException;

}
