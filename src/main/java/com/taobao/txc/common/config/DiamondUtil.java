package com.taobao.txc.common.config;

/**
 * The process's config source when console mode was not chosen. No other config server exists,
 * so it is the same ConsoleConfig client.
 */
public class DiamondUtil {

    public static volatile ConsoleConfig DEFAULT = null;

    public static ConsoleConfig current() {
        if (DEFAULT == null) {
            // Double-checked locking on the volatile field. DEFAULT is assigned at most once, and
            // later reads skip the lock.
            synchronized (DiamondUtil.class) {
                if (DEFAULT == null) {
                    DEFAULT = ConsoleConfig.getInstance();
                }
            }
        }
        return DEFAULT;
    }
}
