/*
 * Stand-in for fastjson's com.alibaba.fastjson.JSONObject: a JSON object as an ordered map whose
 * toString is its JSON text.
 */
package com.alibaba.fastjson;

import java.util.LinkedHashMap;

/**
 * Always keeps insertion order; fastjson's JSONObject is unordered unless built as ordered.
 */
public class JSONObject extends LinkedHashMap<String, Object> {

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
