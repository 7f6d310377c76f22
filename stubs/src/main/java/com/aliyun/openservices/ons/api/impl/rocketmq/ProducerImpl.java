// Stand-in for the ONS client's RocketMQ-backed ProducerImpl (Aliyun ONS SDK).
package com.aliyun.openservices.ons.api.impl.rocketmq;

import com.aliyun.openservices.ons.api.Producer;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.producer.DefaultMQProducer;

import java.util.Properties;

public class ProducerImpl implements Producer {
    private final DefaultMQProducer defaultMQProducer;

    public ProducerImpl(Properties properties) {
        this.defaultMQProducer = new DefaultMQProducer(properties.getProperty("ProducerId"));
    }

    public DefaultMQProducer getDefaultMQProducer() {
        return defaultMQProducer;
    }
}
