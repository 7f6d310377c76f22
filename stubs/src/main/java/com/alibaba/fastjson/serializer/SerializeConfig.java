/*
 * Stand-in for fastjson's com.alibaba.fastjson.serializer.SerializeConfig: the custom serializers by
 * type; JSON uses those in globalInstance.
 */
package com.alibaba.fastjson.serializer;

import java.lang.reflect.Type;
import java.util.concurrent.ConcurrentHashMap;

public class SerializeConfig extends ConcurrentHashMap<Type, ObjectSerializer> {
    /**
     * Starts empty; fastjson's globalInstance comes with built-in serializers for common types.
     */
    public static final SerializeConfig globalInstance = new SerializeConfig();
}
