// Stand-in for RocketMQ's MessageAccessor (shaded in the ONS SDK): sets internal message properties.
package com.aliyun.openservices.shade.com.alibaba.rocketmq.common.message;

public class MessageAccessor {

    public static void putProperty(Message msg, String name, String value) {
        msg.putProperty(name, value);
    }
}
