/*
 * Builds the DTS region's queue definitions, registers them with QueueManager, and keeps static
 * concurrent indexes of them. The indexes hold the split keys already defined, every queue name,
 * and, in biz-run mode, each application with its queue names. With queue splitting, each split
 * key of the current account's config yields four queues whose names end with the key. Without
 * splitting, a single empty key yields the public names. Only initDtsQueueDefs both registers
 * definitions and records the key, so isinitializedQueue reflects only keys that passed through
 * it.
 */
package kd.bos.dts.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dts.Constant;
import kd.bos.dts.DtsUtils;
import kd.bos.dts.SyncDataConsumer;
import kd.bos.dts.config.DtsConfig;
import kd.bos.dts.init.DtsConfigureConsumer;
import kd.bos.dts.init.async.AsyncInitializeImportConsumer;
import kd.bos.dts.retry.RetryConsumer;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.rabbit.ChannelFactory;
import kd.bos.mq.rabbit.RabbitConsumer;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.QueueManager;
import kd.bos.orm.datasync.DtsAccountPower;
import kd.bos.util.Pair;

public class DtsMQueueDefManager {

	// 已初始化队列定义的拆分键
	private static Map<String, String> hasInitMap = new ConcurrentHashMap<>();
	
	// 全部DTS队列
	private static Set<String> dtsQueueNames = ConcurrentHashMap.newKeySet();

	// 全部DTS队列所属的应用
	private static Set<String> dtsAppids = ConcurrentHashMap.newKeySet();
	
	// 应用与其DTS队列的映射关系
	private static Map<String, Set<String>> appidDtsQueueNames = new ConcurrentHashMap<>();	

	/**
	 * 初始化当前账套的DTS队列定义。
	 */
	public static void initCurrentDtsQueueDefs() {
		if(DtsUtils.isDtsQueueSplit()) {
			// The account's DTS config is loaded first, so the split keys below are read from it.
			DtsConfig.get().initDtsConfig();
			
			Set<String> splitKeys = DtsConfig.get().getDtsQueueSplitKeys();
			for (String splitKey : splitKeys) {
				initDtsQueueDefs(splitKey);
			}
		}
	}

	/**
	 * 仅在DTS队列未拆分的情况下初始化公版队列。 
	 */
	public static void initStaitcDtsQueueDefs() {
		if(!DtsUtils.isDtsQueueSplit()) {
			// The empty key makes getQueueDefs produce the public queue names with no suffix.
			String splitKey = "";
			initDtsQueueDefs(splitKey);
		}
		// The async-import queue is defined once and never split; in biz-run mode the public
		// election ("dts") runs it.
		QueueDef asyncDef = getQueueDef(Constant.DTS_ASYNC_INIT_QUEUE, AsyncInitializeImportConsumer.class.getName(), 1);
		QueueManager.add(Constant.DTS_REGION, asyncDef);
		addQueueNamesForAccountEnable("dts", Collections.singleton(asyncDef.getName()));
	}

	public static void initDtsQueueDefs(String splitKey) {

		// On the concurrent map, computeIfAbsent runs the builder at most once per split key and
		// makes concurrent callers with the same key wait, so no queue is added twice. The stored
		// value is just the key. If the builder throws, no entry is kept and a later call tries
		// again.
		hasInitMap.computeIfAbsent(splitKey, k -> {
			List<QueueDef> queueDefs = getQueueDefs(splitKey);
			for (QueueDef qdef : queueDefs) {
				QueueManager.add(Constant.DTS_REGION, qdef);
				String queueName = qdef.getName();
				// 全部DTS队列
				dtsQueueNames.add(queueName);
				if(DtsUtils.dtsBizRunEnable()) {
					String appid = DtsUtils.getAppidBuQueueName(queueName);
					
					Set<String> appidQueueNames = appidDtsQueueNames.computeIfAbsent(appid, a -> ConcurrentHashMap.newKeySet());
					dtsAppids.add(appid);
					appidQueueNames.add(queueName);
				}
			}
			return k;
		});
	}

	public static boolean isinitializedQueue(String businessType, String entityNumber) {
		// 当前账套未启动情况下，不做检查。
		if(!DtsAccountPower.isAccountDtsEnable())
			return true;
		
		if(!DtsUtils.isDtsQueueSplit()) {
			return true;
		}
		
		// Returns false when the config yields no valid split key for the type and entity. It
		// returns true only if the key has gone through initDtsQueueDefs. A disabled account or
		// unsplit queues count as initialized.
		boolean hasInit = false;
		Pair<Boolean, String> pair = DtsConfig.get().getDtsQueueSplitKey(businessType, entityNumber);
		boolean validSplitKey = pair.getKey();
		if (validSplitKey) {
			String splitKey = pair.getValue();
			hasInit = hasInitMap.containsKey(splitKey);
		}
		return hasInit;
	}
	
	/**
	 *  初始化未初始化的队列
	 * @param businessType
	 * @param entityNumber
	 * @return true：已经初始化的队列或初始化队列成功 false:初始化队列失败
	 */
	public static boolean initQueueIfAbsent(String businessType, String entityNumber) {
		// 当前账套未启动情况下，不做检查。
		if(!DtsAccountPower.isAccountDtsEnable())
			return true;
		
		if(!DtsUtils.isDtsQueueSplit()) {
			return true;
		}
		
		// The key is added to the account's DTS config before its queues are defined, so later
		// reads of the split keys include it. The result is false only when no valid split key
		// exists.
		Pair<Boolean, String> pair = DtsConfig.get().getDtsQueueSplitKey(businessType, entityNumber);
		boolean valid = pair.getKey();
		boolean hasInit = false;
		if (valid) {
			String splitKey = pair.getValue();
			hasInit = hasInitMap.containsKey(splitKey);
			if (!hasInit) {
				DtsConfig.get().addDtsQueyeSplitKey(splitKey);
				initDtsQueueDefs(splitKey);
				hasInit = true;
			}
		}
		return hasInit;
	}

	/**
	 * 获取所有DTS队列所属的应用。
	 * 使用接口返回后，不要修改内部值
	 */
	public static Set<String> getDtsAppids() {
		return dtsAppids;
	}
	
	/**
	 * 获取应用下的DTS队列名称。
	 * 使用接口返回后，不要修改内部值
	 */
	public static Set<String> getAppidDtsQueueNames(String appid) {
		return Collections.unmodifiableSet(appidDtsQueueNames.get(appid));
	}
	
	/**
	 * 获取全部DTS队列，包含公版和拆分的。
	 * 使用接口返回后，不要修改内部值
	 */
	public static Set<String> getDtsQueueNames() {
		return Collections.unmodifiableSet(dtsQueueNames);
	}
	
	/**
	 * 仅获取当前账套已启用DTS的DTS队列名称。
	 * 使用接口返回后，不要修改内部值
	 */
	public static Set<String> getCurrentDtsQueueNames() {
		// Rebuilds the names from the account's config on each call without registering anything.
		// The result is empty when queues are not split; for split keys a and b it holds eight
		// names.
		Set<String> queueNames = new HashSet<>();
		if(DtsUtils.isDtsQueueSplit()) {
			Set<String> splitKeys = DtsConfig.get().getDtsQueueSplitKeys();
			for (String splitKey : splitKeys) {
				List<QueueDef> queueDefs = getQueueDefs(splitKey);
				for (QueueDef qdef : queueDefs) {
					queueNames.add(qdef.getName());
				}
			}
		}
		return Collections.unmodifiableSet(queueNames);
	}
	
	/**
	 * 获取基于splitKey的DTS队列名称。
	 * 使用接口返回后，不要修改内部值
	 */
	public static Set<String> getDtsQueueNames(String businessType, String entityNumber) {
		// Unlike initDtsQueueDefs, this registers the four definitions with QueueManager but
		// neither marks the split key as initialized nor adds the names to the static sets. An
		// invalid key gives an empty set.
		Set<String> queueNames = new HashSet<>(3);
		Pair<Boolean, String> pair = DtsConfig.get().getDtsQueueSplitKey(businessType, entityNumber);
		if(pair.getKey()) {
			String splitKey = pair.getValue();
			List<QueueDef> queueDefs = getQueueDefs(splitKey);
			for (QueueDef qdef : queueDefs) {
				QueueManager.add(Constant.DTS_REGION, qdef);
				String queueName = qdef.getName();
				queueNames.add(queueName);
			}
		}
		return queueNames;
	}

	private static List<QueueDef> getQueueDefs(String splitName) {
		List<QueueDef> queueDefs = new ArrayList<>();
		// There are four definitions per key, each named by a constant prefix plus the key: sync,
		// sync waiting for init, config and retry. Only the config queue gets two consumer
		// threads.
		queueDefs.add(getQueueDef(Constant.DATA_SYNC_QUEUE + splitName,
				SyncDataConsumer.class.getName(), 1));
		queueDefs.add(getQueueDef(Constant.DATA_SYNC_WAITINIT_QUEUE + splitName,
				SyncDataConsumer.class.getName(), 1));
		queueDefs.add(getQueueDef(Constant.DTS_CONFIG_QUEUE + splitName,
				DtsConfigureConsumer.class.getName(), 2));
		queueDefs.add(getQueueDef(Constant.DTS_RETRY_QUEUE + splitName,
				RetryConsumer.class.getName(), 1));
		return queueDefs;
	}

	private static QueueDef getQueueDef(String queueName, String className,
			int concurrency) {
		QueueDef queue = new QueueDef();
		// In biz-run mode the owning application is derived from the queue name. Otherwise every
		// queue belongs to DtsService.DTS_RUNNING_APPID.
		if (DtsUtils.dtsBizRunEnable()) {
			String appid = DtsUtils.getAppidBuQueueName(queueName);
			queue.setAppid(appid);
		} else {
			queue.setAppid(DtsService.DTS_RUNNING_APPID);
		}
		queue.setLazyInit(true);
		queue.setName(queueName);
		List<ConsumerDef> consumerDefs = new ArrayList<>();
		ConsumerDef consumerDef = new ConsumerDef();
		// With auto-acknowledge off, a delivered message stays unacknowledged until the consumer
		// acknowledges it. Creation of the lazy, durable queue is left to the queue layer.
		consumerDef.setAutoAck(false);
		consumerDef.setConcurrency(concurrency);
		consumerDef.setClassName(className);
		consumerDefs.add(consumerDef);
		queue.setConsumers(consumerDefs);
		// 队列持久化
		queue.setDuration(true);
		return queue;
	}

	public static void start(Consumer consumer) {
		if(consumer instanceof RabbitConsumer) {
			RabbitConsumer rabbitConsumer = (RabbitConsumer) consumer;
			
			// 通道不可用时重新获取
			if (rabbitConsumer.getChannel() == null
					|| !rabbitConsumer.getChannel().isOpen()
					|| !rabbitConsumer.getChannel().getConnection()
							.isOpen()) {
				rabbitConsumer.setChannel(ChannelFactory.getChannel(Constant.DTS_REGION));
			}
		}
		consumer.start();
	}

	public static void  stop(Consumer consumer) {
		consumer.$$stop();
	}
	
	/**
	 * 添加账套启用数据同步功能的需要开启队列监听线程的队列名称。
	 * 
	 * @param appid
	 * @param queueNames
	 */
	public static void addQueueNamesForAccountEnable(String appid, Set<String> queueNames) {
		if(DtsUtils.dtsBizRunEnable()) {
			Set<String> dtsQueueNames = appidDtsQueueNames.computeIfAbsent(appid, a -> ConcurrentHashMap.newKeySet());
			
			// First queues for an appid create its set. The appid is added each time, since the
			// last queue removed takes it out of dtsAppids.
			dtsAppids.add(appid);
			
			dtsQueueNames.addAll(queueNames);
		}
		
		DtsMQueueDefManager.dtsQueueNames.addAll(queueNames);	
	}
	
	/**
	 * 移除账套停用数据同步功能的需要停止的队列监听线程等。
	 * 
	 * @param appid
	 * @param queueNames
	 */
	public static void removeQueueNamesForAccountDisenable(String appid, Set<String> queueNames) {
		if(DtsUtils.dtsBizRunEnable()) {
			Set<String> dtsQueueNames = appidDtsQueueNames.get(appid);
			dtsQueueNames.removeAll(queueNames);
			
			// 最后一个停用队列的账套所属的应用
			if(dtsQueueNames.isEmpty()) {
				// An application leaves dtsAppids only when its last queue is removed. Its now
				// empty set stays in appidDtsQueueNames and is reused by
				// addQueueNamesForAccountEnable.
				dtsAppids.remove(appid);
			}
		}
		
		// Outside the if block the name refers again to the static field, so the names are removed
		// from the set of all DTS queues in every mode.
		dtsQueueNames.removeAll(queueNames);	
	}
}
