/*
 * Abstract Spring auto-proxy creator that also listens for application events; building any
 * subclass creates a CommonClient, whose constructor sets CommonClient's shared static initialized
 * flag.
 */
package com.taobao.txc.common.spring;

import org.springframework.aop.framework.autoproxy.AbstractAutoProxyCreator;
import org.springframework.context.ApplicationListener;

/**
 * scanner of common
 */
public abstract class CommonScanner extends AbstractAutoProxyCreator implements ApplicationListener {

    private static CommonClient commonClient;

    private static final long serialVersionUID = -8012368204272332691L;

    /**
     * Instantiates a new Common scanner.
     */
    protected CommonScanner() {
        commonClient = new CommonClient();
    }
}
