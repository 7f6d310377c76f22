// Stand-in for RocketMQ's MQClientException (shaded in the ONS SDK).
package com.aliyun.openservices.shade.com.alibaba.rocketmq.client.exception;

public class MQClientException extends Exception {
    private static final long serialVersionUID = 1L;

    public MQClientException(String message) {
        super(message);
    }
}
