package com.taobao.txc.common.util.serviceloader;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names a service provider and ranks it: EnhancedServiceLoader tries lower orders first.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface LoadLevel {
    String name();

    /**
     * Lower comes first; RUNTIME retention lets EnhancedServiceLoader read it by reflection.
     */
    int order();
}
