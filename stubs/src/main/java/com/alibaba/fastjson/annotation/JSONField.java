/*
 * Stand-in for fastjson's com.alibaba.fastjson.annotation.JSONField: serialize=false keeps a field
 * or getter out of the JSON text.
 */
package com.alibaba.fastjson.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface JSONField {
    // Only serialize is declared; fastjson's JSONField also has name, format, deserialize and
    // more.
    boolean serialize() default true;
}
