/*
 * Stand-in for fastjson's com.alibaba.fastjson.serializer.SerializerFeature: the two features used.
 */
package com.alibaba.fastjson.serializer;

public enum SerializerFeature {
    /** strings and names in single quotes */
    UseSingleQuotes,
    /** dates as "yyyy-MM-dd HH:mm:ss" instead of epoch milliseconds */
    WriteDateUseDateFormat
}
