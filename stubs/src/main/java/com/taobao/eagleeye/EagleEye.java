/*
 * Stand-in for the EagleEye tracing library (com.taobao.eagleeye.EagleEye): only the thread-bound
 * user data the transaction context is kept in.
 */
package com.taobao.eagleeye;

import java.util.HashMap;
import java.util.Map;

public class EagleEye {
    private static final ThreadLocal<Map<String, String>> USER_DATA = ThreadLocal.withInitial(HashMap::new);

    public static String getUserData(String key) {
        return USER_DATA.get().get(key);
    }

    public static String putUserData(String key, String value) {
        return USER_DATA.get().put(key, value);
    }

    public static String removeUserData(String key) {
        return USER_DATA.get().remove(key);
    }

    /**
     * The current thread's context: its user data.
     */
    public static Object getRpcContext() {
        return USER_DATA.get();
    }
}
