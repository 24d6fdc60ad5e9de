/*
 * Sets up DTS for each account when the service starts. If DTS is enabled, it first registers an
 * account-power listener. It then runs one task per account on a fixed pool of 8 threads and waits
 * for all of them before defining the public queues. Each task sets the account's DTS switches. On
 * eligible nodes it opens a RequestContext for the account, defines its queue splits, creates its
 * tables once per cluster, runs pending table upgrades and loads sync config. A cache region
 * shared across the cluster remembers which accounts already had their tables created.
 */
package kd.bos.dts.service;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dts.Constant;
import kd.bos.dts.DtsUtils;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.dts.init.table.TableConfigEntryInitTable;
import kd.bos.dts.init.table.TableConfigInitTable;
import kd.bos.dts.init.table.TableInitialize;
import kd.bos.framework.lifecycle.Service;
import kd.bos.instance.Instance;
import kd.bos.orm.datasync.DtsAccountPower;
import kd.bos.orm.datasync.agent.DataSyncConfigCache;
import kd.bos.orm.datasync.agent.UpgraderColumnParenttable;
import kd.bos.orm.datasync.agent.UpgraderStatus;
import kd.bos.orm.datasync.meta.UpgraderColumnAppid;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.util.WebPortUtil;

public class DtsInitService implements Service {

	/**
	 * This is set in start's finally block, so the service reports started even when DTS is
	 * disabled or initialization threw.
	 */
	private boolean started;

	@Override
	public String getName() {
		return "DtsInitService";
	}

	@Override
	public boolean isStarted() {
		return started;
	}

	@Override
	public void start() {
		try {
			if (DtsUtils.dtsEnable()) {
				DtsAccountPower.registerListener(new DtsAccountPowerAllNodesListenerImpl());
				dtsInitTask();
			}
		} catch (Exception e) {
			ExceptionLogger.log(DtsInitService.class, "DtsInitService error ",e);
		} finally {
			this.started = true;
		}
	}

	@SuppressWarnings("deprecation")
	private void dtsInitTask() {
		DistributeSessionlessCache cautionStore = CacheFactory.getCommonCacheFactory()
				.getDistributeSessionlessCache(Constant.DTS_REGION);

		List<Account> accounts = DtsUtils.getAllAccountsOfCurrentEnv();
		ExecutorService es = Executors.newFixedThreadPool(8);
		// There is one count per account, so await below returns only after every task has
		// finished or failed. With no accounts the count is zero and await returns at once.
		CountDownLatch latch = new CountDownLatch(accounts.size());
		accounts.forEach(account -> {
			es.submit(() -> {
				try {
					// 设置当前账套各类开关
					DtsAccountPower.setAccountDtsPower(account);
					
					// The setup below runs only on a combined web-and-microservice instance or on
					// a node that is not a web node. Other nodes only get the switches set above.
					if (Instance.isWebMserviceInOne() || !WebPortUtil.isWebNode()) {
						// 仅适用于当前线程
						ThreadLifeCycleManager.start();

						RequestContext context = RequestContext.create();
						context.setAccountId(account.getAccountId());
						context.setTenantId(account.getTenantId());

						if (DtsAccountPower.isAccountDtsEnable()) {
							// 初始化账套DTS配置的队列定义.
							DtsMQueueDefManager.initCurrentDtsQueueDefs();
							
							// 每个集群账套仅初始化一次表，标记缓存30天
							String key = getAccountKey(account.getAccountId());
							// The key is scoped to the cluster, so once any node has put it, other
							// nodes of the same cluster skip table creation for that account.
							// After the expiry of 60*60*24*30 = 2,592,000 the key is gone and the
							// next start creates the tables again.
							if(!cautionStore.contains(key)) {
								TableInitialize.initTable();
								cautionStore.put(key, key, 60 * 60 * 24 * 30);
							}
							
							// DTS升级预留：当前是否已升级。单租户每次服务启动检查。
							if(!UpgraderColumnAppid.isUpgraded())
								new TableConfigInitTable().initTable();
							//DTS升级预留：当前是否已升级。单租户每次服务启动检查。
							if(!UpgraderColumnParenttable.isUpgraded())
								new TableConfigEntryInitTable().initTable();

							// 未在升级中时初始化同步配置
		                    if(!UpgraderStatus.status.isUpgradering())
		                    	DataSyncConfigCache.get().initConfig();
						}
					}
				} catch (Exception e) {
					ExceptionLogger.log(DtsInitService.class, "dtsInitTableTask error ",e);
				} finally {
					latch.countDown();
					// 必须结束，避免上述RequestContext继续被使用
					ThreadLifeCycleManager.end();
				}
			});
		});

		try {
			latch.await();
		} catch (InterruptedException e) {
			ExceptionLogger.log(DtsInitService.class, "dtsInitTableTask await error ",e);
		}

		// 初始化公版队列。
		// After the accounts' table config is upgraded, so biz-run mode is known when the public
		// queues are recorded.
		DtsMQueueDefManager.initStaitcDtsQueueDefs();

		es.shutdown();
	}

	private String getAccountKey(String accountId) {
		return "dts-" + Instance.getClusterName() + "-" + accountId;
	}

	@Override
	public void stop() {
	}

}
