// Stand-in for the ONS client's ONSFactory (Aliyun ONS SDK): builds producers over the in-memory broker.
package com.aliyun.openservices.ons.api;

import com.aliyun.openservices.ons.api.impl.rocketmq.ProducerImpl;

import java.util.Properties;

public class ONSFactory {

    /**
     * Reads ProducerId as the producer group; AccessKey, SecretKey and ONSAddr are accepted and unused.
     */
    public static Producer createProducer(Properties properties) {
        return new ProducerImpl(properties);
    }
}
