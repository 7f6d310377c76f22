/*
 * Receives a server address list when it changes, plus a per-address vip binding that may be null.
 */
package com.taobao.txc.rpc.util;

import java.util.List;

public interface AddressWatcher {

    /**
     * Address列表有变化时的callback
     * 
     * @param addressList 新的Address列表
     */
    public void onAddressListChanged(List<String> addressList);
    
    public void onVipAddressBind(String address, String vipAddress);
    
}
