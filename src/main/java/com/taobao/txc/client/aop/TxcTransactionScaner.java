/*
 * Proxies beans whose public methods carry TxcTransaction and starts the TxcClient at a point
 * chosen by the mode. For each bean, wrapIfNecessary unwraps any existing proxy to reach the
 * target class, collects the annotated methods and builds a TransactionTxcInterceptor from them. A
 * plain bean gets a new proxy, while an existing proxy gets the interceptor added at the front of
 * its advisor chain. The client starts either in afterPropertiesSet or, when MT mode is on or
 * deferral is requested, when onApplicationEvent sees the MT done event. In both cases a
 * TxcClientInitDoneEvent is published at most once.
 */
package com.taobao.txc.client.aop;

import com.taobao.txc.client.TxcClient;
import com.taobao.txc.client.TxcClientContext;
import com.taobao.txc.client.aop.annotation.TxcTransaction;
import com.taobao.txc.client.degrade.TxcDegradeChecker;
import com.taobao.txc.client.degrade.TxcUserDegrade;
import com.taobao.txc.client.event.TxcClientEventListener;
import com.taobao.txc.client.utils.ApplicationUtils;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.config.DiamondUtil;
import com.taobao.txc.common.config.TxcConfigHolder;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.spring.CommonScanner;
import com.taobao.txc.common.util.string.TxcString;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.aop.Advisor;
import org.springframework.aop.TargetSource;
import org.springframework.aop.framework.AdvisedSupport;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEvent;

public class TxcTransactionScaner extends CommonScanner implements InitializingBean, ApplicationContextAware {
    private static final LoggerWrap logger = LoggerInit.logger;

    private static final long serialVersionUID = -8650586520064930251L;

    /**
     * Static, so a bean name is handled only once across every scanner instance loaded by this
     * class; later calls for that name return the bean unchanged.
     */
    private static final Set<String> proxyedSet = new HashSet<String>();

    /**
     * Overwritten for each bean that needs a proxy and read back by getAdvicesAndAdvisorsForBean,
     * so the two calls must happen in that order inside the same synchronized block.
     */
    private TransactionTxcInterceptor interceptor;

    private String txcAppName = null;

    private String txcServerGroup = null;

    private int mode = -1;

    private String accessKey;

    private String secretKey;

    /**
     * Gathers a string for every annotated method seen by any instance; the whole set is passed to
     * TxcClient.getInstance at init.
     */
    private static final Set<String> txcAnnoMethods = new HashSet<String>();

    private boolean txcClientInitDone = false;
    private boolean txcClientInitDoneEventPublished = false;

    public void setInitAfterContextComplete(boolean initAfterContextComplete) {
        this.initAfterContextComplete = initAfterContextComplete;
    }

    private boolean initAfterContextComplete = false; //是否等到context初始化完成后再初始化

    private TxcUserDegrade userDegrade;
    private TxcDegradeChecker txcDegradeChecker;

    private boolean shouldInitAfterContextComplete() {
        // The mode is a bit mask; with the default of -1 every bit is set, so the MT flag tests as
        // on whenever MT_MODE is positive.
        if ((TxcClient.MT_MODE & mode) > 0) {//当模式2被开启，则永远等待contex初始化完成
            return true;
        }
        return initAfterContextComplete;
    }

    public TxcTransactionScaner() {
        // Order 2 places this after MTRelationShipManager, which uses order 1.
        setOrder(2);
        // Proxies are made by subclassing the class instead of implementing its interfaces.
        setProxyTargetClass(true);
        try {
            // Configuration failures here are only logged, so construction goes on with whatever
            // configuration exists.
            if (DiamondUtil.DEFAULT == null) {
                TxcConfigHolder.setConsoleConfig(true);
            }
        } catch (Exception e) {
            logger.warn("something wrong with scanner init ... " + e.getMessage());
        }
        logger.info("txc trasaction scaner initing.... use default client");
    }

    public TxcTransactionScaner(String vgroup) {
        // The one-group forms use the vgroup as both app name and server group, and AT mode when
        // no mode is given.
        this(vgroup, TxcClient.AT_MODE);
    }

    public TxcTransactionScaner(String vgroup, int mode) {
        this(vgroup, vgroup, mode);
    }


    public TxcTransactionScaner(String txcAppName, String vgroup) {
        this(txcAppName, vgroup, TxcClient.AT_MODE);
    }

    public TxcTransactionScaner(String txcAppName, String vgroup, int mode) {
        this(txcAppName, vgroup, mode, null);
    }

    public TxcTransactionScaner(String txcAppName, String vgroup, int mode, String url) {
        setOrder(2);
        setProxyTargetClass(true);
        try {
            // An explicit url takes precedence; without one, the default console configuration is
            // set only when DiamondUtil.DEFAULT is null.
            if (!StringUtils.isEmpty(url)) {
                TxcConfigHolder.setConsoleConfig(true, url);
            } else if (DiamondUtil.DEFAULT == null) {
                TxcConfigHolder.setConsoleConfig(true);
            }
        } catch (Exception e) {
            logger.warn("something wrong with scanner init ... " + e.getMessage());
        }
        this.txcAppName = txcAppName;
        this.txcServerGroup = vgroup;
        this.mode = mode;
        logger.info("txc trasaction scaner initing...." + String.format("txcAppName:%s,txcServerGroup:%s,mode:%d", txcAppName, txcServerGroup, mode));
    }

    public TxcTransactionScaner(String txcAppName, String txcServerGroup, int mode, int isolation) {
        this(txcAppName, txcServerGroup, mode);
    }

    private void InitTxcClient() {
        // Both names are set only by constructors, and the no-argument constructor leaves them
        // null, so this throws for an instance built that way.
        if (StringUtils.isEmpty(this.txcAppName) || StringUtils.isEmpty(this.txcServerGroup)) {
            throw new TxcException("txcAppName or txcServerGroup is null", TxcErrCode.InitTxcClientError);
        }
        TxcClient.getInstance(this.txcAppName, this.txcServerGroup, this.mode, txcAnnoMethods, this.accessKey,
                this.secretKey, 0);
    }

    /**
     * 扫描txc service，如果是，则进行代理
     */
    @Override
    protected Object wrapIfNecessary(Object bean, String beanName, Object cacheKey) {
        // When TXC is disabled, no bean is registered as a listener or proxied.
        if ( TxcClientContext.isTxcDisabled()) {
            return bean;
        }
        try {
            // Listener beans are registered even when they have no annotated methods, and this
            // step comes before the duplicate-name check.
            if (bean instanceof TxcClientEventListener) {
                TxcClientContext.addUserTxcClientEventListener((TxcClientEventListener) bean);
                logger.info("Add TxcClientEventListener " + beanName +" "+ bean);
            }
            
            synchronized (proxyedSet) {
                if (proxyedSet.contains(beanName)) {
                    return bean;
                }
                proxyedSet.add(beanName);
                // For a proxy the methods are read from the innermost target, so annotations on
                // the real class are found.
                Class<?> targetClass = findTargetClass(bean);
                Method[] methods = targetClass.getMethods();
                LinkedList<MethodDesc> methodDescList = new LinkedList<MethodDesc>();
                for (Method method : methods) {
                    TxcTransaction anno = resolveTxcTransaction(method);
                    if (anno != null) {
                        methodDescList.add(makeMethodDesc(anno, method));
                        txcAnnoMethods.add(TxcString.makeTxcAnnoMethodStr(method));
                    }
                }
                // A bean without annotated methods stays in proxyedSet and is returned unchanged.
                if (methodDescList.size() == 0) {
                    return bean;//该接口不需要代理
                }
                interceptor = new TransactionTxcInterceptor(methodDescList);
                
                // The base class calls getAdvicesAndAdvisorsForBean, which returns the interceptor
                // just built for this bean.
                if (!AopUtils.isAopProxy(bean)) {
                    bean = super.wrapIfNecessary(bean, beanName, cacheKey);
                } else {
                    // An existing proxy is reused instead of being wrapped again; inserting at
                    // index 0 makes the TXC advice run before the advisors it already had.
                    AdvisedSupport advised = getAdvisedSupport(bean);
                    //已经是代理对象，直接把txc的advisor加到最前面
                    Advisor[] advisors = buildAdvisors(beanName, getAdvicesAndAdvisorsForBean(null, null, null));
                    for (Advisor advisor : advisors) {
                        advised.addAdvisor(0, advisor);
                    }
                }
                return bean;
            }
        } catch (Exception e) {
            // Any reflection or proxy failure is rethrown unchecked, which stops creation of the
            // bean.
            throw new RuntimeException(e);
        }
    }

    protected TxcTransaction resolveTxcTransaction(Method method) {
        return method.getAnnotation(TxcTransaction.class);
    }

    private MethodDesc makeMethodDesc(TxcTransaction anno, Method m) {
        return new MethodDesc(anno, m);
    }

    /**
     * Recurses through nested proxies until it reaches an object that is not an AOP proxy, or a
     * proxy whose target source gives no target, in which case the proxy's own class is used.
     */
    private Class<?> findTargetClass(Object proxy) throws Exception {
        if (AopUtils.isAopProxy(proxy)) {
            AdvisedSupport advised = getAdvisedSupport(proxy);
            if (advised.getTargetSource() != null && advised.getTargetSource().getTarget() != null) {
                Object target = advised.getTargetSource().getTarget();
                return findTargetClass(target);
            }
            return proxy.getClass();
        } else {
            return proxy.getClass();
        }
    }

    //通过反射从JDK或CGLIB代理中取出AdvisedSupport
    private AdvisedSupport getAdvisedSupport(Object proxy) throws Exception {
        // Relies on Spring internals: the JDK handler comes from Proxy.getInvocationHandler (Proxy.h
        // is closed to reflection on JDK 17), the CGLIB interceptor sits in CGLIB$CALLBACK_0, and
        // each holds a field named advised.
        Object dynamicAdvisedInterceptor;
        if (AopUtils.isJdkDynamicProxy(proxy)) {
            dynamicAdvisedInterceptor = java.lang.reflect.Proxy.getInvocationHandler(proxy);
        } else {
            Field callbackField = proxy.getClass().getDeclaredField("CGLIB$CALLBACK_0");
            callbackField.setAccessible(true);
            dynamicAdvisedInterceptor = callbackField.get(proxy);
        }
        Field advisedField = dynamicAdvisedInterceptor.getClass().getDeclaredField("advised");
        advisedField.setAccessible(true);
        return (AdvisedSupport) advisedField.get(dynamicAdvisedInterceptor);
    }

    @Override
    protected Object[] getAdvicesAndAdvisorsForBean(Class beanClass, String beanName,
                                                    TargetSource customTargetSource) throws BeansException {
        // The arguments are ignored; the result is whichever interceptor wrapIfNecessary stored
        // last.
        return new Object[]{interceptor};
    }

    /**
     * 监听应用事件，在合适的时机初始化TxcClient并发布TxcClientInitDoneEvent
     */
    public void onApplicationEvent(ApplicationEvent event) {
        // Returning at once for this event type means that one published further down does not run
        // this logic again.
        if (event instanceof TxcClientInitDoneEvent) {
            return;
        }
        // Non-deferred mode: the client was already started in afterPropertiesSet, so the first
        // event of any other type only triggers the one-time publication.
        if (!shouldInitAfterContextComplete()) {
            if (!txcClientInitDoneEventPublished) {
                applicationContext.publishEvent(new TxcClientInitDoneEvent(applicationContext));
                logger.info("TxcClientInitDoneEvent is published after PropertiesSet. Triggered By " + event);
                txcClientInitDoneEventPublished = true;
            }
            return;
        }
        logger.info("Received ApplicationEvent " + event);
        // Deferred mode waits for the MT done event, which comes after MTRelationShipManager has
        // started its resource manager.
        if (ApplicationUtils.isMTDoneEvent(event)) {
            logger.info(event + " TxcTransactionScaner onApplicationEvent init finished");
            if (!TxcClientContext.isTxcDisabled()) {
                this.InitTxcClient();
                txcClientInitDone = true;
                // The flag is set even when there is no context to publish on, so no later event
                // tries to publish again.
                if (!txcClientInitDoneEventPublished) {
                    if (applicationContext != null) {
                        applicationContext.publishEvent(new TxcClientInitDoneEvent(applicationContext));
                        logger.info("TxcClientInitDoneEvent is published after " + event + ".");
                    }
                    txcClientInitDoneEventPublished = true;
                }
            }
        }
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // The degrade checker is built from the server group and any userDegrade set beforehand,
        // and it is started whether or not client init is deferred.
        txcDegradeChecker = new TxcDegradeChecker(txcServerGroup, userDegrade);
        txcDegradeChecker.init();
        // Deferred init is left to onApplicationEvent.
        if (shouldInitAfterContextComplete()) {
            return;
        }
        if (!TxcClientContext.isTxcDisabled()) {
            InitTxcClient();
            txcClientInitDone = true;
        }
    }

    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;

    }

    public void setUserDegrade(TxcUserDegrade userDegrade) {
        this.userDegrade = userDegrade;
    }
}
