// Stand-in for RocketMQ's SendResult (shaded in the ONS SDK), with its JSON encode and decode.
package com.aliyun.openservices.shade.com.alibaba.rocketmq.client.producer;

import com.alibaba.fastjson.JSON;

public class SendResult {
    private SendStatus sendStatus;
    private String msgId;
    private String transactionId;

    public SendResult() {
    }

    public SendResult(SendStatus sendStatus, String msgId, String transactionId) {
        this.sendStatus = sendStatus;
        this.msgId = msgId;
        this.transactionId = transactionId;
    }

    public static String encoderSendResultToJson(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static SendResult decoderSendResultFromJson(String json) {
        return JSON.parseObject(json, SendResult.class);
    }

    public SendStatus getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(SendStatus sendStatus) {
        this.sendStatus = sendStatus;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }
}
