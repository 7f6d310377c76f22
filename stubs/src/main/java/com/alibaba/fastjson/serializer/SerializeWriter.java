/*
 * Stand-in for fastjson's com.alibaba.fastjson.serializer.SerializeWriter: collects the JSON text an
 * ObjectSerializer writes.
 */
package com.alibaba.fastjson.serializer;

import com.fasterxml.jackson.core.io.JsonStringEncoder;

/**
 * Only null and string writes exist here, unlike fastjson's full writer.
 */
public class SerializeWriter {
    private final StringBuilder sb = new StringBuilder();

    public void writeNull() {
        sb.append("null");
    }

    public void writeString(String text) {
        sb.append('"').append(JsonStringEncoder.getInstance().quoteAsString(text)).append('"');
    }

    @Override
    public String toString() {
        return sb.toString();
    }
}
