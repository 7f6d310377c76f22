// Stand-in for RocketMQ's LocalTransactionState (shaded in the ONS SDK).
package com.aliyun.openservices.shade.com.alibaba.rocketmq.client.producer;

public enum LocalTransactionState {
    COMMIT_MESSAGE, ROLLBACK_MESSAGE
}
