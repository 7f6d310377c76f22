/*
 * Implements ITxcContextOperate by passing user-data and RPC-context calls to the static EagleEye
 * methods, so it reads and writes whatever EagleEye keeps for the current call. The LoadLevel
 * annotation registers it under its name with order 2.
 */
package com.taobao.txc.context.eagleeye;

import com.taobao.eagleeye.EagleEye;
import com.taobao.txc.common.context.ITxcContextOperate;
import com.taobao.txc.common.util.serviceloader.LoadLevel;

@LoadLevel(name = "TxcContextOperateByEagleeye", order = 2)
public class TxcContextOperateByEagleeye implements ITxcContextOperate {
    @Override
    public String getUserData(String key) {
        return EagleEye.getUserData(key);
    }

    @Override
    public String putUserData(String key, String value) {
        return EagleEye.putUserData(key, value);
    }

    @Override
    public String removeUserData(String key) {
        return EagleEye.removeUserData(key);
    }

    @Override
    public Object getRpcContext() {
        return EagleEye.getRpcContext();
    }

    /**
     * Reports availability by trying to load the EagleEye class. Any Throwable, such as a missing
     * class, yields false instead of propagating.
     */
    @Override
    public boolean isSucessed() {
        boolean isEagleeyeExist = false;
        try {
            Class.forName("com.taobao.eagleeye.EagleEye");
            isEagleeyeExist = true;
        } catch (Throwable e) {
            
        }
        return isEagleeyeExist;
    }
}
