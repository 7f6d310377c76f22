// Stand-in for RocketMQ's client Validators (shaded in the ONS SDK): message checks before a send.
package com.aliyun.openservices.shade.com.alibaba.rocketmq.client;

import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.exception.MQClientException;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.common.message.Message;

public class Validators {

    public static void checkMessage(Message msg, DefaultMQProducer producer) throws MQClientException {
        if (msg == null) {
            throw new MQClientException("the message is null");
        }
        if (msg.getTopic() == null || msg.getTopic().trim().isEmpty()) {
            throw new MQClientException("the specified topic is blank");
        }
        if (msg.getBody() == null || msg.getBody().length == 0) {
            throw new MQClientException("the message body length is zero");
        }
    }
}
