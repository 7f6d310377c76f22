// Stand-in for RocketMQ's Message (shaded in the ONS SDK): topic, tags, body and string properties.
package com.aliyun.openservices.shade.com.alibaba.rocketmq.common.message;

import java.util.HashMap;
import java.util.Map;

public class Message {
    private final String topic;
    private final String tags;
    private final byte[] body;
    private final Map<String, String> properties = new HashMap<String, String>();

    public Message(String topic, String tags, byte[] body) {
        this.topic = topic;
        this.tags = tags;
        this.body = body;
    }

    public String getTopic() {
        return topic;
    }

    public String getTags() {
        return tags;
    }

    public byte[] getBody() {
        return body;
    }

    public String getProperty(String name) {
        return properties.get(name);
    }

    void putProperty(String name, String value) {
        properties.put(name, value);
    }
}
