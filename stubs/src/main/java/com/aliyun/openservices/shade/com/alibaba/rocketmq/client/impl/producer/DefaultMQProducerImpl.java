// Stand-in for RocketMQ's DefaultMQProducerImpl (shaded in the ONS SDK): send and endTransaction
// against the in-memory broker.
package com.aliyun.openservices.shade.com.alibaba.rocketmq.client.impl.producer;

import com.aliyun.openservices.shade.com.alibaba.rocketmq.broker.InMemoryBroker;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.exception.MQClientException;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.producer.LocalTransactionState;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.producer.SendResult;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.producer.SendStatus;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.common.message.Message;

public class DefaultMQProducerImpl {
    private volatile boolean running;

    public void start() throws MQClientException {
        running = true;
    }

    public void shutdown() {
        running = false;
    }

    /**
     * A message with property TRAN_MSG=true is held as a half message; its id is also the transaction id.
     */
    public SendResult send(Message msg) throws MQClientException {
        if (!running) {
            throw new MQClientException("The producer service state not OK");
        }
        boolean half = "true".equals(msg.getProperty("TRAN_MSG"));
        String msgId = InMemoryBroker.put(msg, half);
        return new SendResult(SendStatus.SEND_OK, msgId, half ? msgId : null);
    }

    public void endTransaction(SendResult sendResult, LocalTransactionState localTransactionState, Throwable localException)
        throws MQClientException {
        if (!InMemoryBroker.endTransaction(sendResult.getMsgId(), localTransactionState == LocalTransactionState.COMMIT_MESSAGE)) {
            throw new MQClientException("no half message " + sendResult.getMsgId());
        }
    }
}
