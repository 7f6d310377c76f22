// Stand-in for RocketMQ's SendStatus (shaded in the ONS SDK).
package com.aliyun.openservices.shade.com.alibaba.rocketmq.client.producer;

public enum SendStatus {
    SEND_OK
}
