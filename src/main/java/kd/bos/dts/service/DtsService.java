/*
 * Starts DTS leader election and consumer control on this node. With DTS enabled it starts config
 * monitoring first. For each application that owns DTS queues and is deployed here, it creates an
 * elector named dts- plus the appid. For the running application it creates an elector named dts.
 * Each elector gets a ConsumerControllerListener and is kept in a static map that the master
 * queries read. A config-change listener then handles each change on a pool thread, defining
 * missing split queues and starting an elector for a newly seen application.
 */
package kd.bos.dts.service;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.dts.Constant;
import kd.bos.dts.DtsUtils;
import kd.bos.dts.config.DtsConfig;
import kd.bos.dts.config.change.DtsConfigChangeNotifier;
import kd.bos.dts.controller.ConsumerControllerListener;
import kd.bos.elect.ElectFactory;
import kd.bos.elect.Elector;
import kd.bos.framework.lifecycle.Service;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.support.ConfigForInitConsumer;
import kd.bos.orm.datasync.meta.DtsConfigMetaService;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPools;
import kd.bos.util.AppUtils;
import kd.bos.util.Pair;
import kd.bos.util.StringUtils;

public class DtsService implements Service {

	private static final Log logger = LogFactory.getLog(DtsService.class);
	private boolean started;
	private static Map<String, Elector> electors = new ConcurrentHashMap<>(2);
	/**
	 * Read once when the class loads, from the system property named by
	 * Constant.DTS_RUNNING_APPID_PROPERTY, with bos as the default.
	 */
	public static final String DTS_RUNNING_APPID = System.getProperty(Constant.DTS_RUNNING_APPID_PROPERTY, "bos");

	@Override
	public String getName() {
		return "DtsService";
	}

	@Override
	public boolean isStarted() {
		return started;
	}

	@Override
	public void start() {
		try {
			if (DtsUtils.dtsEnable()) {
				// 初始化DTS配置监控
				DtsConfigMonitor.init();

				// DTS按业务应用运行时，为当前节点部署的应用启动选举和监听。
				if(DtsUtils.dtsBizRunEnable()) {
					// Only appids already recorded by DtsMQueueDefManager when start runs are
					// covered here. Applications seen later get their elector from the change
					// listener below.
					Set<String> dtsAppids = DtsMQueueDefManager.getDtsAppids();
					dtsAppids.forEach(appid -> {
						if (isCurrentNodeDeployApp(appid)) {
							String dtsElectName = "dts-" + appid;
							Elector appElector = ElectFactory.getElector(dtsElectName);
							electors.put(appid, appElector);
							appElector.registerListener(new ConsumerControllerListener(appid));
							appElector.start();
						}
					});
				}
				
				// 公版选举和监听，选举key:dts
				if (isCurrentNodeDeployApp(DTS_RUNNING_APPID) ) {
					Elector elector = ElectFactory.getElector("dts");
					electors.put("dts", elector);
					elector.registerListener(new ConsumerControllerListener("dts"));
					elector.start();

					// DTS升级预留：当前节点是否已升级。
					DtsUpgradeService.start();
				}
				
				DtsConfigChangeNotifier.registerListener(changeInfo -> {
					// The notifier's thread waits on this latch until the pool task ends. The
					// latch is released in finally even if the task throws.
					CountDownLatch latch = new CountDownLatch(1);
					// 在线程池中处理配置变更并等待其完成
					ThreadPools.executeOnce("DtsConfigChangeListener-Change", () -> {
						try {
							ThreadLifeCycleManager.start();
							RequestContext context = RequestContext.create();
							context.setAccountId(changeInfo.getAccountId());
							context.setTenantId(changeInfo.getTenantId());
							
							String businessType = changeInfo.getBusinessType();
							String entityNumber = changeInfo.getEntityName();
							DtsConfig.get().reloadAppidByEntityNumber(businessType, entityNumber);
							
							// 检查队列
							if (!DtsMQueueDefManager.isinitializedQueue(businessType, entityNumber)) {
								// A missing split key is resolved by collecting the entity's
								// default appid. Only on success is the entity's appid reloaded
								// and its queues defined; otherwise the change is logged and queue
								// setup is skipped.
								Pair<Boolean, String> pair = DtsConfigMetaService.instance
										.ensureCollectDefaultAppid(entityNumber);
								if(pair.getKey()) {
									// 更新实体所属应用的配置
									DtsConfig.get().reloadAppidByEntityNumber(businessType, entityNumber, pair.getValue());
									
									DtsMQueueDefManager.initQueueIfAbsent(businessType, entityNumber);
								} else {									
									logger.error(String.format("kd.bos.dts.config.change.DtsConfigChangeListener.onConfigChange initQueueIfAbsent failed, businessType:%s, entityNumber:%s", businessType, entityNumber));
								}								
							}		
							
							if(DtsUtils.dtsBizRunEnable()) {	
								// 检查监听
								String appid = DtsConfig.get().getAppidByEntityNumber(entityNumber);
								if(StringUtils.isEmpty(appid)) {
									Pair<Boolean, String> pair = DtsConfigMetaService.instance
											.ensureCollectDefaultAppid(entityNumber);
									if(!pair.getKey()) {
										logger.error(String.format("kd.bos.dts.config.change.DtsConfigChangeListener.onConfigChange bizRun failed, businessType:%s, entityNumber:%s", businessType, entityNumber));
									}
									// On failure, appid takes whatever value the pair carries, and
									// the emptiness check below decides whether an elector is
									// started.
									appid = pair.getValue();
								}

								// Checking the electors map keeps a node from creating a second
								// elector for an application it already runs.
								if(!StringUtils.isEmpty(appid) && !electors.containsKey(appid) && isCurrentNodeDeployApp(appid)) {
									String dtsElectName = "dts-" + appid;
									Elector appElector = ElectFactory.getElector(dtsElectName);
									electors.put(appid, appElector);
									appElector.registerListener(new ConsumerControllerListener(appid));
									appElector.start();
								}
							}
							
						}  finally {
							latch.countDown();
						}
					});
					
					try {
						latch.await();
					} catch (InterruptedException e) {
					}
				});			
			}
		} finally {
			this.started = true;
		}
	}

	/**
	 * 判断当前节点是否部署了指定应用，决定是否开启DTS监听和选举。
	 * @param targetAppid
	 * @return
	 */
	private boolean isCurrentNodeDeployApp(String targetAppid) {
		// A node whose DTS consumer region is disabled never takes part in any election.
		if (!ConfigForInitConsumer.isConsumerRegionEnable(Constant.DTS_REGION))
			return false;

		// With app splitting the match ignores case, so target BOS matches a deployed bos. A null
		// appid list means no match.
		if (Instance.isAppSplit()) {
			String[] appids = Instance.getAppIds();
			if (appids == null) {
				return false;
			}

			for (String appid : appids) {
				if (appid.equalsIgnoreCase(targetAppid)) {
					return true;
				}
			}
			return false;
		} else {
			String[] deployAppIds = Instance.getAppIds();
			boolean isCurrentDeployAlone = AppUtils.isDeployAloneApps(deployAppIds);
			// Without app splitting, exact case-sensitive matching applies only when the node
			// deploys applications alone. Otherwise every application counts as deployed.
			if (isCurrentDeployAlone) {
				for (String deployAppId : deployAppIds) {
					if (targetAppid.equals(deployAppId)) {
						return true;
					}
				}
				return false;
			} else {
				// 未指定独立部署，默认全部运行
				return true;
			}
		}
	}

	@Override
	public void stop() {
	}

	public static boolean isMaster() {
		return isAppidMaster("dts");
	}

	public static boolean isAppidMaster(String appid) {
		// A node that never started an elector for the appid is never master for it.
		Elector elector = electors.get(appid);
		return elector != null && elector.isMaster();
	}

	public static String getMaster() {
		return ElectFactory.getElector("dts").getMaster().getInstanceId();
	}

	public static String getMasterByAppId(String appid) {
		// The running appid maps to the public election key "dts", compared case-insensitively;
		// other appids to their own election "dts-" plus the appid.
		if(appid.equalsIgnoreCase(DTS_RUNNING_APPID)) {
			appid = "dts";
		} else {
			appid = "dts-" + appid;
		}
		// With the running appid bos, getMasterByAppId("fi") queries election dts-fi and
		// getMasterByAppId("BOS") queries dts. The key and the master's instance id are logged at
		// debug level.
		String instanceId = ElectFactory.getElector(appid).getMaster().getInstanceId();
		StringBuilder stringBuilder = new StringBuilder("kd.bos.dts.service.DtsService.getMasterByAppId:");
		stringBuilder.append("appid#").append(appid);
		stringBuilder.append(",instanceId#").append(instanceId);
		logger.debug(stringBuilder.toString());
		return instanceId;
	}
}
