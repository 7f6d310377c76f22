package com.taobao.txc.common;

/**
 * Holds the one logger every class of the client shares.
 */
public class LoggerInit {
    /**
     * Every class logs under com.taobao.txc, so one logger setting controls them all.
     */
    public static final LoggerWrap logger = new LoggerWrap("com.taobao.txc");
}
