package com.taobao.txc.client.utils;

import com.taobao.txc.client.aop.MTRelationShipManager;
import com.taobao.txc.client.aop.TxcClientMTInitDoneEvent;

import org.springframework.context.ApplicationEvent;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * Tells which application events start the deferred parts of the client.
 */
public class ApplicationUtils {

    /**
     * The context is refreshed: every bean exists, so the MT services can be handed over.
     */
    public static boolean isSuitEvent(ApplicationEvent event) {
        return event instanceof ContextRefreshedEvent;
    }

    /**
     * The MT services are in place: the MT done event, or the refresh of a context that holds no
     * MTRelationShipManager (which would publish that event).
     */
    public static boolean isMTDoneEvent(ApplicationEvent event) {
        if (event instanceof TxcClientMTInitDoneEvent) {
            return true;
        }
        // includeNonSingletons is true and allowEagerInit is false. Prototype beans count, but no
        // factory bean is initialized only to learn its type. With no such bean, no MT done event
        // will come, so the refresh serves in its place.
        return event instanceof ContextRefreshedEvent && ((ContextRefreshedEvent) event).getApplicationContext()
                .getBeanNamesForType(MTRelationShipManager.class, true, false).length == 0;
    }
}
