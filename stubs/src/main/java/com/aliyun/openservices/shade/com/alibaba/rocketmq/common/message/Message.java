// Stand-in for RocketMQ's Message (shaded in the ONS SDK): topic, body and string properties.
package com.aliyun.openservices.shade.com.alibaba.rocketmq.common.message;

import java.util.HashMap;
import java.util.Map;

public class Message {
    private final String topic;
    private final byte[] body;
    private final Map<String, String> properties = new HashMap<String, String>();

    /**
     * The stand-in does no tag filtering, so tags is not kept.
     */
    public Message(String topic, String tags, byte[] body) {
        this.topic = topic;
        this.body = body;
    }

    public String getTopic() {
        return topic;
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
