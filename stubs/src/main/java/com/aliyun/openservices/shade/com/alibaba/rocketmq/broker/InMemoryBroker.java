// Stand-in for a RocketMQ broker: an in-memory store of half (transactional) and deliverable messages.
package com.aliyun.openservices.shade.com.alibaba.rocketmq.broker;

import com.aliyun.openservices.shade.com.alibaba.rocketmq.common.message.Message;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class InMemoryBroker {
    private static final AtomicLong SEQ = new AtomicLong();
    private static final Map<String, Message> HALF = new LinkedHashMap<String, Message>();
    private static final List<Message> DELIVERABLE = new ArrayList<Message>();

    /**
     * Stores the message as a half message or as deliverable and returns its id.
     */
    public static synchronized String put(Message msg, boolean half) {
        String msgId = "MSG" + SEQ.incrementAndGet();
        if (half) {
            HALF.put(msgId, msg);
        } else {
            DELIVERABLE.add(msg);
        }
        return msgId;
    }

    /**
     * Commit makes the half message deliverable, rollback discards it; false if no such half message is held.
     */
    public static synchronized boolean endTransaction(String msgId, boolean commit) {
        Message msg = HALF.remove(msgId);
        if (msg == null) {
            return false;
        }
        if (commit) {
            DELIVERABLE.add(msg);
        }
        return true;
    }

    /**
     * The reader's view: deliverable messages of a topic, in arrival order.
     */
    public static synchronized List<Message> getMessages(String topic) {
        List<Message> list = new ArrayList<Message>();
        for (Message msg : DELIVERABLE) {
            if (msg.getTopic().equals(topic)) {
                list.add(msg);
            }
        }
        return list;
    }
}
