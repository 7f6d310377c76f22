/*
 * Stand-in for fastjson's com.alibaba.fastjson.JSONArray: a JSON array as a list whose toString is
 * its JSON text.
 */
package com.alibaba.fastjson;

import java.util.ArrayList;

public class JSONArray extends ArrayList<Object> {

    /**
     * An element that is not a JSONObject throws ClassCastException here; fastjson converts a Map
     * element.
     */
    public JSONObject getJSONObject(int index) {
        return (JSONObject) get(index);
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
