/*
 * Records which bean implements each configured interface, then hands those beans to the MT
 * resource manager and starts it once the context is ready. Spring calls wrapIfNecessary for each
 * bean; that stores the bean in a field, and the base class's name matching then calls isMatch,
 * which tests the stored bean against each configured interface name. So isMatch depends on
 * wrapIfNecessary having run first for the same bean. When onApplicationEvent sees a qualifying
 * event, it checks that every interface has a bean, passes the map to the manager, calls init()
 * and publishes TxcClientMTInitDoneEvent.
 */
package com.taobao.txc.client.aop;

import com.alibaba.fastjson.JSON;
import com.taobao.txc.client.utils.ApplicationUtils;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.resourcemanager.mt.MtResourceManager;

import java.util.Arrays;
import java.util.HashMap;

import org.apache.commons.lang.ClassUtils;
import org.springframework.aop.framework.autoproxy.BeanNameAutoProxyCreator;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;

public class MTRelationShipManager extends BeanNameAutoProxyCreator implements ApplicationListener,
		ApplicationContextAware {
	private static final LoggerWrap logger = LoggerInit.logger;
	private static final long serialVersionUID = -3000433421888634191L;
	/**
	 * Keys are interface names taken from beanNames and values are the beans that implement them;
	 * isMatch fills it, and a later match for the same interface replaces the earlier bean.
	 */
	private HashMap<String, Object> mtServiceMap = new HashMap<String, Object>();
	private MtResourceManager mtResourceManager = null;
	/**
	 * Starts empty, so with nothing configured the size check in onApplicationEvent compares 0
	 * with an empty map and passes.
	 */
	private String[] beanNames = new String[0];
	/**
	 * Holds the bean now being wrapped, because isMatch only receives names; it is written inside
	 * the synchronized wrapIfNecessary just before the base class matches against it.
	 */
	private Object bean;
	private ApplicationContext applicationContext;

	public MTRelationShipManager() {
		this.setOrder(1);
		//必须保证 MTRelationShipManager 比Advice bean 早加载
		logger.info("MTRelationShipManager construct init order=1");
	}
	
	@Override
	public void setBeanNames(String[] beanNames) {
		this.beanNames = beanNames;
		// The base class keeps its own copy and matches bean names against it, which is what leads
		// to isMatch being called with each entry.
		super.setBeanNames(beanNames);
		if(logger.isInfoEnabled()){
			logger.info("tcc interface size:" + beanNames.length + ", detail:" + Arrays.toString(beanNames));
		}
	}
	
	@Override
	protected synchronized Object wrapIfNecessary(Object bean, String beanName, Object cacheKey) {
		// The resource manager bean is kept for later use and returned without a proxy or a match
		// against the interface list.
		if (bean instanceof MtResourceManager) {
			this.mtResourceManager = (MtResourceManager) bean;
			return bean;
		}
		this.bean = bean;
		return super.wrapIfNecessary(bean, beanName, cacheKey);
	}

	@Override
	protected boolean isMatch(String beanName, String mappedName) {
		boolean matchResult = false;
		// 这里mappedName 应该是 全路径的接口名
		try {
			// For a mappedName naming an interface that the current bean implements, the bean is
			// stored under that name and true is returned; a name that cannot be loaded simply
			// gives false.
			Class<?> interfaceClass = ClassUtils.getClass(mappedName);
			if (interfaceClass.isInstance(this.bean)) {
				this.mtServiceMap.put(mappedName, this.bean);
				matchResult = true;
			} else {
				matchResult = false;
			}
		} catch (ClassNotFoundException e) {
			matchResult = false;
		}
		if(logger.isInfoEnabled()){
			logger.info("beanName:" + beanName + " mappedName:" + mappedName + " result:" + matchResult);
		}
		return matchResult;
	}

	@Override
	public void onApplicationEvent(ApplicationEvent event) {
		logger.info("Received ApplicationEvent " + event);
		if (ApplicationUtils.isSuitEvent(event)) {
			logger.info(event+ " MTRelationShipManager onApplicationEvent init!");
			// Fallback for when no MtResourceManager bean passed through wrapIfNecessary.
			if( this.mtResourceManager == null){
				this.mtResourceManager = MtResourceManager.getTxcResourceManager();
			}
			
			// Both checks must hold: the manager exists and the map has as many entries as there
			// are configured names; each name is then checked for a bean of its own.
			if (this.mtResourceManager != null && this.mtServiceMap.size() == this.beanNames.length) {
				for (String bn : this.beanNames) {
					if(!this.mtServiceMap.containsKey(bn)){
						throw TxcException.nestedException(new TxcException(String.format("The instance of %s not be found!",bn), TxcErrCode.InstanceNotFoundInSpringContext));
					}
				}
				
				this.mtResourceManager.setMtServices(this.mtServiceMap);
				
				try {
					this.mtResourceManager.init();
					// The done event is published only after init() returns; any failure from init
					// or from publishing is wrapped with MTResourceManagerInitError.
					applicationContext.publishEvent(new TxcClientMTInitDoneEvent(applicationContext));
					logger.info("MT TxcClientMTInitDoneEvent published.");
				} catch (Throwable e) {
					throw TxcException.nestedException(new TxcException(e, "unexpected error", TxcErrCode.MTResourceManagerInitError));
				}
			} else {
				// A missing manager is reported first; otherwise the size mismatch is logged and
				// an error is thrown only when some configured name has no bean, and the manager
				// is neither given the services nor started.
				if( this.mtResourceManager == null){
					throw TxcException.nestedException(new TxcException("MtResourceManager not be found!", TxcErrCode.MTResourceManagerNotDefined));
				}
				
				logger.error(TxcErrCode.UnknownAppError.name(), "tcc interface size not equal service bean");
				logger.error(TxcErrCode.UnknownAppError.name(), "service bean size:" + this.mtServiceMap.size() + ", detail:" + JSON.toJSONString(this.mtServiceMap));
				
				for (String bn : this.beanNames) {
					if(!this.mtServiceMap.containsKey(bn)){
						throw TxcException.nestedException(new TxcException(String.format("The instance of %s not be found!",bn), TxcErrCode.InstanceNotFoundInSpringContext));
					}
				}
			}
			logger.info(event+ " MTRelationShipManager onApplicationEvent finished!");
		}
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}
}
