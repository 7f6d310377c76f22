/*
 * Declares a producer whose send takes part in a distributed transaction as one branch, identified
 * by transaction id and branch id.
 */
package com.taobao.txc.rm.mq;

import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.exception.MQClientException;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.producer.SendResult;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.common.message.Message;
import com.taobao.txc.resourcemanager.mt.MtBranch;

public interface TxcMQProducer {
    
    /**
     * The annotation names commit and rollback below as the branch's second-phase methods; both
     * receive the send result recorded as udata.
     */
    @MtBranch(name = "TxcMetaQProducer.send", commitMethod = "commit", rollbackMethod = "rollback")
    SendResult send(String xid, long branchId, Message msg) throws MQClientException;

    boolean rollback(String txId, long branchId, String udataOfSendResult);

    boolean commit(String txId, long branchId, String udataOfSendResult);

    void start() throws MQClientException ;

    void shutdown();
}
