/*
 * Sends messages through a RocketMQ DefaultMQProducer as transactional messages and ties each send
 * to a distributed-transaction branch. After a send, the send result is encoded as JSON and
 * reported to the resource manager as the branch's udata. Commit and rollback decode a send result
 * from that same JSON form and end the broker-side transaction with the matching state. Every
 * constructor wraps a DefaultMQProducer and fetches the shared resource manager, but none starts
 * the producer, so start must be called before send and shutdown when done.
 */
package com.taobao.txc.rm.mq;

import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.Producer;
import com.aliyun.openservices.ons.api.impl.rocketmq.ProducerImpl;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.Validators;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.exception.MQClientException;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.producer.LocalTransactionState;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.producer.SendResult;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.producer.SendStatus;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.common.message.Message;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.common.message.MessageAccessor;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.resourcemanager.mt.MtResourceManager;

import java.util.Properties;

public class TxcMQProducerImpl implements TxcMQProducer {
    private static final LoggerWrap logger = LoggerInit.logger;
    
    /**
     * TX RM
     */
    private MtResourceManager resourceManager;
    
    /**
     * 缓存 RocketMQ 的 Producer
     */
    private DefaultMQProducer defaultMQProducer;

    @Deprecated
    public TxcMQProducerImpl(String producerId, String accessKey, String secretKey) {
        this(producerId, accessKey, secretKey, null);
    }
    
    @Deprecated
    public TxcMQProducerImpl(String producerId, String accessKey, String secretKey, String onsAddr) {
        // The producer id and credentials go into the properties handed to ONSFactory; the address
        // key is added only when it is non-null.
        Properties properties = new Properties();
        properties.put("ProducerId", producerId);
        properties.put("AccessKey", accessKey);
        properties.put("SecretKey", secretKey);
        
        if(null!=onsAddr) {
            properties.put("ONSAddr", onsAddr);
        }
        
        Producer producer = ONSFactory.createProducer(properties);
        // The cast assumes the factory returns a ProducerImpl, from which the underlying
        // DefaultMQProducer is taken.
        this.defaultMQProducer = ((ProducerImpl) producer).getDefaultMQProducer();

        // 获取事务资源管理器
        resourceManager = MtResourceManager.getTxcResourceManager();
        
    }

    @SuppressWarnings("deprecation")
    public TxcMQProducerImpl(Producer producer) {
        // Only a ProducerImpl is accepted; null or any other Producer type fails with a
        // RuntimeException naming the expected class.
        if(producer != null && producer instanceof ProducerImpl){
            this.defaultMQProducer = ((ProducerImpl) producer).getDefaultMQProducer();
            resourceManager = MtResourceManager.getTxcResourceManager();
        }
        else {
            throw new RuntimeException("Illegal MQ Producer " + producer + ". Should be instance of " + ProducerImpl.class);
        }
    }
    
    public TxcMQProducerImpl(DefaultMQProducer defaultMQProducer) {
        this.defaultMQProducer = defaultMQProducer;
        resourceManager = MtResourceManager.getTxcResourceManager();
        
    }

    @Override
    public SendResult send(final String xid, final long branchId, Message msg) {
        
        // ========== 校验 Message ==========
        // 1、校验 Topic
        // 2、校验 Message 是否为空
        // 3、校验 Message 的 payload 大小
        try {
            // Validation failures surface as RuntimeException rather than the MQClientException
            // the interface declares.
            Validators.checkMessage(msg, defaultMQProducer);
        }
        catch (Exception e) {
            throw new RuntimeException("message validate error", e);
        }
        
        
        // ========== 发送 Message ==========
        SendResult sendResult = null;
        try {
            // These properties are set before sending so the message goes out as a transactional
            // one carrying its producer group.
            MessageAccessor.putProperty(msg, "TRAN_MSG", "true");
            MessageAccessor.putProperty(msg, "PGROUP", this.defaultMQProducer.getProducerGroup());
            sendResult = defaultMQProducer.send(msg);
        }
        catch (Exception e) {
            throw new RuntimeException("send message Exception", e);
        }
        
        // ========== 记录 Message ==========
        // 将 sendResult 记录到 udata 中
        SendStatus sendStatus = sendResult.getSendStatus();
        // The transaction id is copied onto the message only when the send succeeded and the
        // result carries one.
        if(sendStatus == SendStatus.SEND_OK && sendResult.getTransactionId() != null){
            MessageAccessor.putProperty(msg, "__transactionId__", sendResult.getTransactionId());
        }
        String udataOfSendResult = SendResult.encoderSendResultToJson(sendResult);
        // The branch name here matches the name in the interface's MtBranch annotation.
        resourceManager.reportUdata(xid, branchId, "TxcMetaQProducer.send", udataOfSendResult, true);

        
        return sendResult;
    }

    @Override
    public boolean rollback(String txId, long branchId, String udataOfSendResult) {
        // txId and branchId are not used; the decoded send result alone identifies which broker
        // transaction to end.
        SendResult sendResult = SendResult.decoderSendResultFromJson(udataOfSendResult);
        LocalTransactionState localTransactionState = LocalTransactionState.ROLLBACK_MESSAGE;
        try {
            this.defaultMQProducer.getDefaultMQProducerImpl().endTransaction(sendResult, localTransactionState, null);
            return true;
        }
        catch (Exception e) {
            logger.warn("local transaction execute " + localTransactionState
                    + ",but end broker transaction failed,e:" + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean commit(String txId, long branchId, String udataOfSendResult) {
        SendResult sendResult = SendResult.decoderSendResultFromJson(udataOfSendResult);
        LocalTransactionState localTransactionState = LocalTransactionState.COMMIT_MESSAGE;
        try {
            // Follows the same path as rollback but with COMMIT_MESSAGE; true means endTransaction
            // returned without an exception.
            this.defaultMQProducer.getDefaultMQProducerImpl().endTransaction(sendResult, localTransactionState, null);
            return true;
        }
        catch (Exception e) {
            logger.warn("local transaction execute " + localTransactionState
                    + ", but end broker transaction failed,e:" + e.getMessage());
            return false;
        }
    }

    @Override
    public void start() throws MQClientException {
        defaultMQProducer.start();
    }

    @Override
    public void shutdown() {
        defaultMQProducer.shutdown();
    }

    public MtResourceManager getResourceManager() {
        return resourceManager;
    }

    public void setResourceManager(MtResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }
    
    
    
}
