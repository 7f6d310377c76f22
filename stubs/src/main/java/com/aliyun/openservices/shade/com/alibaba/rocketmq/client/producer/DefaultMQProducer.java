// Stand-in for RocketMQ's DefaultMQProducer (shaded in the ONS SDK): sends to the in-memory broker.
package com.aliyun.openservices.shade.com.alibaba.rocketmq.client.producer;

import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.exception.MQClientException;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.impl.producer.DefaultMQProducerImpl;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.common.message.Message;

public class DefaultMQProducer {
    private final String producerGroup;
    private final DefaultMQProducerImpl defaultMQProducerImpl = new DefaultMQProducerImpl();

    public DefaultMQProducer(String producerGroup) {
        this.producerGroup = producerGroup;
    }

    public String getProducerGroup() {
        return producerGroup;
    }

    public void start() throws MQClientException {
        defaultMQProducerImpl.start();
    }

    public void shutdown() {
        defaultMQProducerImpl.shutdown();
    }

    public SendResult send(Message msg) throws MQClientException {
        return defaultMQProducerImpl.send(msg);
    }

    public DefaultMQProducerImpl getDefaultMQProducerImpl() {
        return defaultMQProducerImpl;
    }
}
