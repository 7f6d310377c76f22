/*
 * Stand-in for fastjson's com.alibaba.fastjson.annotation.JSONType (a marker; no elements used).
 */
package com.alibaba.fastjson.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * No elements here; fastjson's JSONType declares ignores, orders and others.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JSONType {
}
