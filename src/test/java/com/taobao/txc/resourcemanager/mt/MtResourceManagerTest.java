/*
 * Runs MT and message-queue branches inside one global transaction through a Spring context. The
 * advice named in MTRelationShipManager wraps the listed interfaces. When a transactional call on
 * Biz commits, the commit method named in @MtBranch gets the udata that pay reported. When it
 * rolls back, the rollback method gets it instead. The message sent during the call reaches the
 * in-memory broker only on commit. Every bean method records what it was called with in the shared
 * calls list, which is cleared before each test.
 */
package com.taobao.txc.resourcemanager.mt;

import com.aliyun.openservices.shade.com.alibaba.rocketmq.broker.InMemoryBroker;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.common.message.Message;
import com.taobao.txc.client.aop.MTRelationShipManager;
import com.taobao.txc.client.aop.TxcTransactionScaner;
import com.taobao.txc.client.aop.annotation.TxcTransaction;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.resourcemanager.RmRpcClient;
import com.taobao.txc.rm.mq.TxcMQProducer;
import com.taobao.txc.rm.mq.TxcMQProducerImpl;
import com.taobao.txc.stubs.StandIns;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * MT and MQ branches in a Spring context: scanner mode 2, an MTRelationShipManager listing the MT
 * interfaces, and the MT advice.
 */
public class MtResourceManagerTest {
    private static StandIns standIns;
    private static AnnotationConfigApplicationContext context;
    /**
     * The list is static and safe for concurrent writes, because the bean records calls into it
     * while the tests read it.
     */
    static final List<String> calls = new CopyOnWriteArrayList<String>();

    public interface Account {
        /**
         * The annotation tells the advice which methods to call on commit and on rollback of this
         * branch.
         */
        @MtBranch(name = "mt_account.pay", commitMethod = "confirm", rollbackMethod = "cancel")
        void pay(String xid, long branchId, int amount);

        boolean confirm(String xid, long branchId, String udata);

        boolean cancel(String xid, long branchId, String udata);
    }

    public static class AccountImpl implements Account {
        @Override
        public void pay(String xid, long branchId, int amount) {
            calls.add("pay " + xid + " " + branchId);
            // The udata "amount=N" reported here is what confirm or cancel later receive.
            MtResourceManager.getTxcResourceManager().reportUdata(xid, branchId, "mt_account.pay", "amount=" + amount, true);
        }

        @Override
        public boolean confirm(String xid, long branchId, String udata) {
            calls.add("confirm " + xid + " " + branchId + " " + udata);
            // Returning false for "amount=0" is what makes the global commit fail in the last
            // test.
            return !"amount=0".equals(udata);
        }

        @Override
        public boolean cancel(String xid, long branchId, String udata) {
            calls.add("cancel " + xid + " " + branchId + " " + udata);
            return true;
        }
    }

    public static class Biz {
        private final Account account;
        private final TxcMQProducer producer;

        public Biz(Account account, TxcMQProducer producer) {
            this.account = account;
            this.producer = producer;
        }

        @TxcTransaction(timeout = 30000)
        public void payAndNotify(int amount, boolean fail) throws Exception {
            // The null xid and zero branch id are placeholders. payBranch checks that the advice
            // filled in real values before pay ran.
            account.pay(null, 0, amount);
            // The message is tied to the global transaction. The tests check that it reaches the
            // broker after commit and never after rollback.
            producer.send(null, 0, new Message("mt_topic", "paid", ("paid " + amount).getBytes(StandardCharsets.UTF_8)));
            if (fail) {
                throw new IllegalStateException("asked to fail");
            }
        }
    }

    @Configuration
    public static class Config {
        @Bean
        public static TxcTransactionScaner scanner() {
            return new TxcTransactionScaner("mt_app", "my_group", 3);
        }

        @Bean
        public static MTRelationShipManager mtRelationShipManager() {
            MTRelationShipManager manager = new MTRelationShipManager();
            // The managed interfaces and the advice are given as bean names, and the advice name
            // must match the mtAdvice bean.
            manager.setBeanNames(new String[] {Account.class.getName(), TxcMQProducer.class.getName()});
            manager.setInterceptorNames("mtAdvice");
            return manager;
        }

        @Bean
        public static MtBranchInterceptor mtAdvice() {
            return new MtBranchInterceptor();
        }

        @Bean
        public Account account() {
            return new AccountImpl();
        }

        /**
         * The producer is started when the context creates it and shut down when the context
         * closes.
         */
        @Bean(initMethod = "start", destroyMethod = "shutdown")
        public TxcMQProducer producer() {
            return new TxcMQProducerImpl(new DefaultMQProducer("mt_pid"));
        }

        @Bean
        public Biz biz(Account account, TxcMQProducer producer) {
            return new Biz(account, producer);
        }
    }

    @BeforeClass
    public static void setUp() {
        standIns = StandIns.start("my_group");
        // One context serves every test, so the broker keeps messages between tests.
        context = new AnnotationConfigApplicationContext(Config.class);
    }

    @AfterClass
    public static void tearDown() {
        if (context != null) {
            context.close();
        }
        if (standIns != null) {
            standIns.stop();
        }
    }

    @Before
    public void clear() {
        calls.clear();
    }

    /**
     * calls[0] is "pay xid branchId"; returns "xid branchId" after checking the advice filled both.
     */
    private static String payBranch() {
        String[] pay = calls.get(0).split(" ");
        assertEquals("pay", pay[0]);
        assertTrue(pay[1], pay[1].startsWith(standIns.tc().getAddress() + ":"));
        assertTrue(Long.parseLong(pay[2]) > 0);
        return pay[1] + " " + pay[2];
    }

    @Test
    public void commitCallsCommitMethodWithUdataAndDeliversMessage() throws Exception {
        // The broker keeps earlier tests' messages, so counts are taken relative to this starting
        // size.
        int before = InMemoryBroker.getMessages("mt_topic").size();
        context.getBean(Biz.class).payAndNotify(5, false);
        assertEquals(2, calls.size());
        assertEquals("confirm " + payBranch() + " amount=5", calls.get(1));
        assertFalse("MtRmRpcClient keeps its own instance", RmRpcClient.getInstance() instanceof MtRmRpcClient);
        List<Message> messages = InMemoryBroker.getMessages("mt_topic");
        assertEquals(before + 1, messages.size());
        assertEquals("paid 5", new String(messages.get(before).getBody(), StandardCharsets.UTF_8));
    }

    @Test
    public void rollbackCallsRollbackMethodAndDiscardsMessage() throws Exception {
        int before = InMemoryBroker.getMessages("mt_topic").size();
        try {
            context.getBean(Biz.class).payAndNotify(7, true);
            fail("the exception must reach the caller");
        } catch (IllegalStateException e) {
            assertEquals("asked to fail", e.getMessage());
        }
        assertEquals(2, calls.size());
        assertEquals("cancel " + payBranch() + " amount=7", calls.get(1));
        // After a rollback, no new message reaches the topic.
        assertEquals(before, InMemoryBroker.getMessages("mt_topic").size());
    }

    @Test
    public void commitMethodReturningFalseFailsTheGlobalCommit() throws Exception {
        try {
            context.getBean(Biz.class).payAndNotify(0, false);
            fail("a failed MT commit must reach the caller");
        } catch (TxcException e) {
            // The commit error must name the confirm method's false result.
            assertTrue(e.getMessage(), e.getMessage().contains("confirm returned false"));
        }
        assertEquals("confirm " + payBranch() + " amount=0", calls.get(1));
    }
}
