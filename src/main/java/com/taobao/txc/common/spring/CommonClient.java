package com.taobao.txc.common.spring;

/**
 * common client
 */
public class CommonClient {

    /**
     * The Inited.
     */
    static private boolean inited = false;

    /**
     * Instantiates a new Common client.
     */
    protected CommonClient() {
        // Calls the static init through the instance, so constructing any CommonClient sets the
        // shared flag.
        this.init();
    }

    /**
     * method isInited
     *
     * @return the boolean
     */
    public static boolean isInited() {
        // The flag is class-wide and nothing here resets it to false.
        return inited;
    }

    /**
     * method init
     */
    public static void init() {
        inited = true;
    }
}
