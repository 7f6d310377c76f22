/*
 * Stand-in for fastjson's com.alibaba.fastjson.serializer.JSONSerializer: hands an ObjectSerializer
 * the writer it writes its value to.
 */
package com.alibaba.fastjson.serializer;

/**
 * Only the writer is held; fastjson's JSONSerializer also writes objects itself.
 */
public class JSONSerializer {
    public final SerializeWriter out;

    public JSONSerializer(SerializeWriter out) {
        this.out = out;
    }
}
