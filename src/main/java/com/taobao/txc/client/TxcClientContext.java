/*
 * Static registry shared across the client. It holds the single application context, two disable
 * flags, and two listener lists: system listeners, changed by config callbacks, and user
 * listeners. publishEvent delivers each event to system listeners first and then to user
 * listeners, synchronously on the caller's thread. An exception from one listener propagates and
 * the remaining listeners are skipped.
 */
package com.taobao.txc.client;

import com.taobao.txc.client.api.TxcApplicationContext;
import com.taobao.txc.client.event.TxcClientEvent;
import com.taobao.txc.client.event.TxcClientEventListener;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;

import java.util.concurrent.CopyOnWriteArrayList;

public class TxcClientContext {

    private static final LoggerWrap LOGGER = LoggerInit.logger;

    /**
     * the application context managed TXC transaction manager.
     */
    private static TxcApplicationContext APPLICATION_TXC_TRANSACTION_CONTEXT;
    /**
     * the txc client event listener.
     */
    private static CopyOnWriteArrayList<TxcClientEventListener> SYSTEM_LISTENERS = new CopyOnWriteArrayList<TxcClientEventListener>();
    /**
     * Copy-on-write lists, so adding or removing a listener while publishEvent is iterating on
     * the probe thread is safe.
     */
    private static CopyOnWriteArrayList<TxcClientEventListener> USER_LISTENERS = new CopyOnWriteArrayList<TxcClientEventListener>();
    /**
     * whether the txc was disabled
     */
    private static boolean TXC_DISABLED = false;
    /**
     * Either this flag or the user flag is enough for isTxcDisabled to report true.
     */
    public static void setTxcDisabled(boolean disabled) {
        TXC_DISABLED = disabled;
    }
    /**
     * the user disable txc or not
     */
    private static boolean USER_DISABLE_TXC = false;
    public static void setUserDisableTxc(boolean userDisableTxc) {
        USER_DISABLE_TXC = userDisableTxc;
    }
    /**
     * whether the txc was disabled
     */
    public static boolean isTxcDisabled() {
        // True when either the system flag or the user flag is set. setTxcDegraded checks this
        // before starting the probe thread.
        return TXC_DISABLED || USER_DISABLE_TXC;
    }

    /**
     * get the TxcApplicationContext
     */
    public static TxcApplicationContext getTxcApplicationContext() {
        // Callers that run before TxcClient.doInit has set a context, or in PARTICIPANT role, get
        // this exception.
        if (APPLICATION_TXC_TRANSACTION_CONTEXT == null) {
            throw new RuntimeException("TxcApplicationContext is NOT ready.");
        }
        return APPLICATION_TXC_TRANSACTION_CONTEXT;
    }

    /**
     * Set the TxcApplicationContext
     */
    public static void setTxcApplicationContext(TxcApplicationContext applicationTxcTransactionContext) {
        // Passing null makes getTxcApplicationContext throw again.
        APPLICATION_TXC_TRANSACTION_CONTEXT = applicationTxcTransactionContext;
    }

    /**
     * any TXC client event listener
     */
    public static boolean anyTxcClientEventListener() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("SYSTEM_LISTENERS: " + SYSTEM_LISTENERS);
            LOGGER.debug("USER_LISTENERS: " + USER_LISTENERS);
        }
        // True if either list has a listener; setTxcDegraded starts probing only in that case.
        return !SYSTEM_LISTENERS.isEmpty() || !USER_LISTENERS.isEmpty();
    }

    public static void addSystemTxcClientEventListener(TxcClientEventListener listener) {
        // The contains check makes a repeated add a no-op, so each listener gets an event once.
        if (SYSTEM_LISTENERS.contains(listener)) {
            return;
        }
        SYSTEM_LISTENERS.add(listener);
    }

    public static void removeSystemTxcClientEventListener(TxcClientEventListener listener) {
        // Removing a listener that is not registered does nothing.
        if (!SYSTEM_LISTENERS.contains(listener)) {
            return;
        }
        SYSTEM_LISTENERS.remove(listener);
    }

    /**
     * Add TXC client event listener
     */
    public static void addUserTxcClientEventListener(TxcClientEventListener listener) {
        if (USER_LISTENERS.contains(listener)) {
            return;
        }
        USER_LISTENERS.add(listener);
    }

    /**
     * Remove TXC client event listener
     */
    public static void removeUserTxcClientEventListener(TxcClientEventListener listener) {
        if (!USER_LISTENERS.contains(listener)) {
            return;
        }
        USER_LISTENERS.remove(listener);
    }

    /**
     * System listeners always see the event before user listeners. A throwing system listener
     * keeps the event from every user listener.
     */
    public static void publishEvent(TxcClientEvent event) {
        for(TxcClientEventListener listener : SYSTEM_LISTENERS) {
            listener.onEvent(event);
        }
        for(TxcClientEventListener listener : USER_LISTENERS) {
            listener.onEvent(event);
        }
    }
}
