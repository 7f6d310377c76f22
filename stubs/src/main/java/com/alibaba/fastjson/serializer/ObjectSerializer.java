/*
 * Stand-in for fastjson's com.alibaba.fastjson.serializer.ObjectSerializer: a custom writer for one
 * type, registered in SerializeConfig.globalInstance.
 */
package com.alibaba.fastjson.serializer;

import java.io.IOException;
import java.lang.reflect.Type;

public interface ObjectSerializer {
    void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) throws IOException;
}
