/*
 * Runs the master node's periodic DTS housekeeping: sending changed sync configs to the DTS config
 * queue, suspending or resuming configs by destination availability, retry and metadata checks, a
 * consistency check-and-repair, and a daily purge of monitor logs. init schedules each job once,
 * and each run does nothing unless DTS is enabled and this node is master. Each job walks all
 * accounts of the environment, binding the account and tenant to a fresh request context. All jobs
 * except the log purge skip accounts while an upgrade is in progress. Per-account failures are
 * logged so one account does not stop the loop.
 */
package kd.bos.dts.service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dts.Constant;
import kd.bos.dts.DtsMsgSender;
import kd.bos.dts.DtsUtils;
import kd.bos.dts.check.address.DestinationCheckerFactory;
import kd.bos.dts.check.consistence.Checker;
import kd.bos.dts.config.DtsConfig;
import kd.bos.dts.config.change.DtsConfigChangeNotifier;
import kd.bos.dts.define.DestinationRuleConfig;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.dts.init.AddressStatus;
import kd.bos.dts.init.DtsSnapConfigDao;
import kd.bos.dts.init.MonitorRecorder;
import kd.bos.dts.log.DateUtil;
import kd.bos.dts.log.DtsStatusReporterFactory;
import kd.bos.dts.log.DtsStatusType;
import kd.bos.dts.log.StoreageHelper;
import kd.bos.dts.oplog.Oplog;
import kd.bos.dts.oplog.Status;
import kd.bos.dts.retry.RetryService;
import kd.bos.dts.retry.RetryStroage;
import kd.bos.dts.syncconfig.SyncConfigCompareInfo;
import kd.bos.dts.syncconfig.SyncConfigInfo;
import kd.bos.id.IDService;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datasync.ConfigureItemStatus;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.DestinationType;
import kd.bos.orm.datasync.DtsAccountPower;
import kd.bos.orm.datasync.agent.DataSyncConfigCache;
import kd.bos.orm.datasync.agent.UpgraderStatus;
import kd.bos.orm.datasync.meta.DtsConfigMetaService;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPools;
import kd.bos.util.Pair;
import kd.bos.util.ThreadLocals;

import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;

public class DtsConfigMonitor {

    private static final Log logger = LogFactory.getLog(DtsConfigMonitor.class);

    /**
     * Flipped once by init's compareAndSet, so repeated or concurrent init calls create the
     * executors at most one time.
     */
    private static AtomicBoolean hasInited = new AtomicBoolean(false);

    /**
     * Map key under which sendConfig puts the SyncConfigCompareInfo in the message sent to the DTS
     * config queue.
     */
    public static final String DTS_CONFIG_CHANGE_KEY = "dts_config_change_key";

    /**
     * Holder class: the singleton is built when get first loads this class, so class
     * initialization gives lazy, thread-safe creation.
     */
    private static class DtsConfigMonitorHolder {

        private static DtsConfigMonitor instance = new DtsConfigMonitor();
    }

    public static DtsConfigMonitor get() {
        return DtsConfigMonitorHolder.instance;
    }


    /**
     * System property giving the first delay of the consistency check in hours; a negative value
     * pushes the first run out by Integer.MAX_VALUE hours.
     */
    public static final String DTS_CONSISTENCE_CHECK_BEGIN = "dts.consistence.check.begin";
    /**
     * System property giving the consistency check period in hours; 4 when unset.
     */
    public static final String DTS_CONSISTENCE_CHECK_INTERVAL = "dts.consistence.check.interval";

    protected static void init() {
        if(hasInited.compareAndSet(false, true)){
            // Three threads shared by the compare, destination-check and retry-check jobs, so each
            // of the three can run on its own thread.
            ScheduledExecutorService es = Executors.newScheduledThreadPool(3);
            final DtsConfigMonitor dcm = get();
            // Compare job: first run after 1 second, then every 120 seconds; scheduleAtFixedRate
            // never runs the same task twice at once, so a late run starts after the previous one
            // ends.
            es.scheduleAtFixedRate(ThreadLifeCycleManager.wrapRunnable(() -> {
                //日志打印线程名
                Thread.currentThread().setName("DTSMonitor-Compare");

                if(DtsUtils.dtsEnable() && DtsService.isMaster()) {
                    dcm.runCompareTask();
                }
                // Clears thread locals left by this run, since pool threads are reused for the
                // next execution.
                ThreadLocals.release();
            }), 1, 120, TimeUnit.SECONDS);

            // Destination check: first after 10 seconds, then every 30 seconds.
            es.scheduleAtFixedRate(ThreadLifeCycleManager.wrapRunnable(() -> {
                //日志打印线程名
                Thread.currentThread().setName("DTSMonitor-CheckDestination");

                if(DtsUtils.dtsEnable() && DtsService.isMaster()) {
                    dcm.runCheckDestinationTask();
                }
                ThreadLocals.release();
            }), 10, 30, TimeUnit.SECONDS);

            // Retry-service check: first after 10 seconds, then every 60 seconds.
            es.scheduleAtFixedRate(ThreadLifeCycleManager.wrapRunnable(() -> {
                //日志打印线程名
                Thread.currentThread().setName("DTSMonitor-CheckRetryService");

                if(DtsUtils.dtsEnable() && DtsService.isMaster()) {
                    dcm.runCheckRetryServiceTask();
                }
                ThreadLocals.release();
            }), 10, 60, TimeUnit.SECONDS);


            // Reassigning es does not stop the pool created above; its jobs keep running. The
            // metadata check gets its own single thread, first after 5 seconds, then every 120
            // seconds.
            es = Executors.newScheduledThreadPool(1);
            es.scheduleAtFixedRate(ThreadLifeCycleManager.wrapRunnable(() -> {
                //日志打印线程名
                Thread.currentThread().setName("DTSMonitor-CheckDtsConfigMetaTask");

                if(DtsUtils.dtsEnable() && DtsService.isMaster()) {
                    dcm.runCheckDtsConfigMetaTask();
                }
                ThreadLocals.release();
            }), 5, 120, TimeUnit.SECONDS);

            // Daemon threads under one fixed name for the consistency check, so they do not keep
            // the JVM alive at shutdown.
            es = Executors.newScheduledThreadPool(1, new ThreadFactory() {

                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "DTSMonitor-CheckAndModifyTask-");
                    t.setDaemon(true);
                    return t;
                }

            });

            // Integer.getInteger reads the system property and falls back to 1 hour when it is
            // missing or not a number.
            int delayInitialCheck = Integer.getInteger(DTS_CONSISTENCE_CHECK_BEGIN, 1);
            if(delayInitialCheck < 0){
                // Example: -1 becomes 2,147,483,647 hours, about 245,000 years, so the check in
                // effect never runs.
                delayInitialCheck = Integer.MAX_VALUE;
            }
            // Scheduled in TimeUnit.HOURS: with defaults the first check comes 1 hour after init
            // and then every 4 hours.
            es.scheduleAtFixedRate(ThreadLifeCycleManager.wrapRunnable(() -> {
                //这个线程已经改名为 DTSMonitor-CheckAndModifyTask

                if(DtsUtils.dtsEnable() && DtsService.isMaster()){
                    dcm.runCheckAndModifyTask();
                }
            }),delayInitialCheck,Integer.getInteger(DTS_CONSISTENCE_CHECK_INTERVAL, 4), TimeUnit.HOURS);

            //每天03:00定期清除集群过期的DTS监控日志
            es = Executors.newScheduledThreadPool(1);
            // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000, inside int range before
            // it is widened to long.
            long period = 24 * 60 * 60 * 1000;
            long initDelay = DateUtil.getTimeMillis("03:00:00") - System.currentTimeMillis();
            // A gap that is not positive means 03:00 has passed, so one period is added:
            // -3,600,000 ms (one hour late) becomes 82,800,000 ms, 23 hours to the next 03:00; a
            // gap of exactly 0 also waits a full day.
            initDelay = initDelay > 0 ? initDelay : period + initDelay;
            es.scheduleAtFixedRate(ThreadLifeCycleManager.wrapRunnable(() -> {
                Thread.currentThread().setName("DTSMonitor-DeleteDtsMonitorLog");

                if(DtsUtils.dtsEnable() && DtsService.isMaster()){
                    dcm.runDeleteDtsMonitorLogTask();
                }
                ThreadLocals.release();
            }), initDelay, period, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * 对各账套中处于工作状态的同步配置做一致性检查与修复
     */
    private void runCheckAndModifyTask() {
        // 租户循环遍历
        List<Account> accounts = DtsUtils.getAllAccountsOfCurrentEnv();
        // Start of the whole pass; the total time across all accounts is logged at the end.
        long clusterStart = System.currentTimeMillis();

        accounts.forEach(account -> {
            ThreadLifeCycleManager.start();
            RequestContext context = RequestContext.create();
            // 设置当前线程上下文的账户id和租户id
            context.setAccountId(account.getAccountId());
            context.setTenantId(account.getTenantId());

            // Checked before the try block, so end() is called here by hand to keep start and end
            // paired when the account is skipped.
            if (UpgraderStatus.status.isUpgradering()) {
                ThreadLifeCycleManager.end();
                return;
            }

            try {
                if (DtsAccountPower.isAccountDtsEnable()) {
                    long accountStart = System.currentTimeMillis();
                    Map<String, SyncConfigInfo> configs = DtsSnapConfigDao.instance.getConfigItems();

                    // Each snapshot item is handled alone; items not in working status return
                    // early from the lambda.
                    configs.forEach((k, v) -> {
                        if (ConfigureItemStatus.working != v.getStatus()) {
                            return;
                        }

                        // The rule is rebuilt from the snapshot's business type, region,
                        // destination type and mapping rule to look up the destination config of
                        // this entity.
                        DestinationTransRule rule = new DestinationTransRule();
                        rule.setBusinessType(v.getBusinessType());
                        rule.setRegion(v.getRegion());
                        rule.setType(DestinationType.getType(v.getDestinationtype()));
                        rule.setMappingrule(v.getMappingrule());

                        DestinationRuleConfig destinationConfig = DestinationRuleConfig.get(v.getEntitynumber(), rule);
                        try {
                            // A failure of one config is logged with its show name and does not
                            // stop the account's remaining configs.
                            Map<String, Object> result = Checker.checkAndRepair(destinationConfig);
                            StringBuilder checkResult = new StringBuilder();
                            checkResult.append(destinationConfig.getShowName()).append("[").append(result).append("],");
                            ExceptionLogger.log(DtsConfigMonitor.class,
                                    String.format("%s DTS CheckAndModifyTask result: %s ",
                                            account.getAccountId(),
                                            checkResult.toString()));
                        } catch (Exception e1) {
                            ExceptionLogger.log(DtsConfigMonitor.class,
                                    String.format("%s run DTS CheckAndModifyTask error ",
                                            destinationConfig.getShowName()), e1);
                        }
                    });

                    // Per-account time, measured from accountStart, logged only for accounts with
                    // DTS enabled.
                    ExceptionLogger.log(DtsConfigMonitor.class,
                            String.format("%s DTS CheckAndModifyTask spends %s ms", account.getAccountId(), (System.currentTimeMillis() - accountStart)));
                }
            } catch (Exception e) {
                // Catches failures outside the per-config loop, such as loading the config items,
                // so the next account is still processed.
                ExceptionLogger.log(DtsConfigMonitor.class, "run DTS CheckAndModifyTask error ", e);
            } finally {
                ThreadLifeCycleManager.end();
            }
        });

        ExceptionLogger.log(DtsConfigMonitor.class,
                String.format("Cluster %s`s DTS CheckAndModifyTask spends %s ms", Instance.getClusterName(), (System.currentTimeMillis() - clusterStart)));
    }

    /**
     * 查询各账套中发生变化的同步配置并发送
     */
    public void runCompareTask() {
        // 租户循环遍历
        List<Account> accounts = DtsUtils.getAllAccountsOfCurrentEnv();

        accounts.forEach(account -> {
            ThreadLifeCycleManager.start();
            RequestContext context = RequestContext.create();
            // 设置当前线程上下文的账户id和租户id
            context.setAccountId(account.getAccountId());
            context.setTenantId(account.getTenantId());

            if (UpgraderStatus.status.isUpgradering()) {
                ThreadLifeCycleManager.end();
                return;
            }

            try {
                // Uses the overload with the no-op recorder, so only sending, logging and error
                // reporting take effect.
                queryAndSend();
            } catch (Exception e) {
                ExceptionLogger.log(DtsConfigMonitor.class, "DtsConfigMonitor error ", e);
            } finally {
                ThreadLifeCycleManager.end();
            }
        });
    }

    /**
     * 检查各账套的同步配置元数据
     */
    public void runCheckDtsConfigMetaTask() {
        // 租户循环遍历
        List<Account> accounts = DtsUtils.getAllAccountsOfCurrentEnv();

        accounts.forEach(account -> {
            ThreadLifeCycleManager.start();
            RequestContext context = RequestContext.create();
            // 设置当前线程上下文的账户id和租户id
            context.setAccountId(account.getAccountId());
            context.setTenantId(account.getTenantId());

            if (UpgraderStatus.status.isUpgradering()) {
                ThreadLifeCycleManager.end();
                return;
            }

            try {
                // Both metadata checks run under the current account's context; if the first
                // throws, the second is skipped for this account.
                DataSyncConfigCache.get().runCheckDtsConfigMetaTask();
                DtsConfig.get().runCheckDtsConfigMetaTask();
            } catch (Exception e) {
                ExceptionLogger.log(DtsConfigMonitor.class, "DtsConfigMonitor error ", e);
            } finally {
                ThreadLifeCycleManager.end();
            }
        });
    }

    /**
     * Runs RetryService.checkAndModify for each DTS-enabled account, skipping accounts under
     * upgrade.
     */
    public void runCheckRetryServiceTask() {
        // 租户循环遍历
        List<Account> accounts = DtsUtils.getAllAccountsOfCurrentEnv();

        accounts.forEach(account -> {
            ThreadLifeCycleManager.start();
            RequestContext context = RequestContext.create();
            // 设置当前线程上下文的账户id和租户id
            context.setAccountId(account.getAccountId());
            context.setTenantId(account.getTenantId());

            if (UpgraderStatus.status.isUpgradering()) {
                ThreadLifeCycleManager.end();
                return;
            }

            try {
                if (DtsAccountPower.isAccountDtsEnable()) {
                    RetryService.checkAndModify();
                }
            } catch (Exception e) {
                ExceptionLogger.log(DtsConfigMonitor.class, "DtsConfigMonitor runCheckRetryServiceTask error ", e);
            } finally {
                ThreadLifeCycleManager.end();
            }
        });
    }

    /**
     * Runs checkDestination for each account; a failure is logged per account and the loop goes
     * on.
     */
    public void runCheckDestinationTask() {
        // 租户循环遍历
        List<Account> accounts = DtsUtils.getAllAccountsOfCurrentEnv();

        accounts.forEach(account -> {
            ThreadLifeCycleManager.start();
            RequestContext context = RequestContext.create();
            // 设置当前线程上下文的账户id和租户id
            context.setAccountId(account.getAccountId());
            context.setTenantId(account.getTenantId());

            if (UpgraderStatus.status.isUpgradering()) {
                ThreadLifeCycleManager.end();
                return;
            }

            try {
                checkDestination();
            } catch (Exception e) {
                ExceptionLogger.log(DtsConfigMonitor.class, "DtsConfigMonitor checkDestination error ", e);
            } finally {
                ThreadLifeCycleManager.end();
            }
        });
    }

    /**
     * 周期检查目标端地址的可用性，如果有不可用的，请将地址下面所有配置置为 暂停; 如果可用并且单子状态为暂停，需要进一步检查 RetryStroage
     */
    private void checkDestination() {
        if (DtsAccountPower.isAccountDtsEnable()) {
            List<AddressStatus> ls = DtsSnapConfigDao.instance.getDestinationInfoForWork();

            ls.forEach(v -> {
                String destype = v.getDestinationtype();
                String region = v.getRegion();
                String status = v.getStatus();

                // A working destination that is now unreachable is suspended for its whole
                // destination type and region pair.
                if (ConfigureItemStatus.working.getName().equals(status)) {
                    if (!DestinationCheckerFactory.getChecker(destype, region).isAvailable()) {
                        DtsSnapConfigDao.instance.suspend(destype, region);
                    }
                } else if (ConfigureItemStatus.suspend.getName().equals(status)) {
                    // A suspended destination that is reachable again is resumed, with
                    // RetryStroage's retry list passed as notResume; any other status is left as
                    // it is.
                    if (DestinationCheckerFactory.getChecker(destype, region).isAvailable()) {
                        List<Long> notResume = RetryStroage.get().queryRetryList();
                        DtsSnapConfigDao.instance.resume(destype, region, notResume);
                    }
                }
            });
        }
    }

    /**
     * Passes null for every filter and delegates to the four-argument overload, which supplies the
     * no-op recorder.
     */
    public void queryAndSend() {
        queryAndSend(null, null, null, null);
    }

    /**
     * 当节点长时间未接消息，可以查询之
     */
    public void queryAndSend(String entityNumber, String destType, String region, String mappingRule) {
        // Recorder whose callbacks do nothing, for callers that need no status report.
        queryAndSend(new MonitorRecorder() {
            @Override
            public void recordFind(List<SyncConfigCompareInfo> configList) {
            }

            @Override
            public void recordSend(SyncConfigCompareInfo configInfo) {
            }

            @Override
            public void recordNotAvailable(SyncConfigCompareInfo configInfo) {
            }
        }, entityNumber, destType, region, mappingRule);
    }

    /**
     * 独立查询并处理
     */
    public void doInitConfig() {
        // Recorder that turns each outcome into a status report: an empty find, a sent config, or
        // a config whose destination is unavailable.
        MonitorRecorder recorder = new MonitorRecorder() {
            @Override
            public void recordFind(List<SyncConfigCompareInfo> configList) {
                List<String> ls = new ArrayList<String>();

                configList.forEach(v -> {
                    ls.add(v.toString());
                });

                // Reached only when the comparison found no changed configs, so the report carries
                // an empty list under CONFIG_CHANGED_NOT_FOUND.
                DtsStatusReporterFactory.get().confInitFoundReport(ls, DtsStatusType.CONFIG_CHANGED_NOT_FOUND);
            }

            @Override
            public void recordSend(SyncConfigCompareInfo configInfo) {
                DtsStatusReporterFactory.get().confInitReport(configInfo.getDestinationEntityConfig(),
                        configInfo.getOperationStates().getName(),
                        DtsStatusType.CONFIG_SENDED);
            }

            @Override
            public void recordNotAvailable(SyncConfigCompareInfo configInfo) {
                DtsStatusReporterFactory.get().confInitReport(configInfo.getDestinationEntityConfig(),
                        configInfo.getOperationStates().getName(),
                        DtsStatusType.CONFIG_NOT_SEND_UNAVAIABLE);
            }
        };

        // Runs on a pool thread, so doInitConfig returns before any config is compared or sent.
        ThreadPools.executeOnce("DtsConfigMonitor", () -> {
            queryAndSend(recorder, null, null, null, null);
        });
    }

    /**
     * 当节点长时间未接消息，可以查询之
     */
    public void queryAndSend(MonitorRecorder recorder, String entityNumber, String destType, String region, String mappingRule) {
        // Does nothing unless DTS is enabled for the current account.
        if (DtsAccountPower.isAccountDtsEnable()) {
            List<SyncConfigCompareInfo> compareList = DtsSnapConfigDao.instance.getDtsConfigChanged(entityNumber, destType, region, mappingRule);

            compareList.forEach(v -> {
                // Each changed config gets a new ID before the check; sendConfig records the
                // submitted task in Oplog under this ID.
                v.setInnerId(String.valueOf(IDService.get().genLongId()));

                // Unreachable destinations are not sent; they are logged, written to Oplog as
                // errors with a stack, and reported.
                if (DestinationCheckerFactory.getChecker(v.getDestinationtype(), v.getRegion()).isAvailable()) {
                    sendConfig(v);
                    recorder.recordSend(v);
                } else {
                    recorder.recordNotAvailable(v);
                    String msg = "DTS destination address not avaiable for  " + v;
                    ExceptionLogger.log(DtsConfigMonitor.class, msg);
                    // The exception only captures a stack trace for Oplog and the error report; it
                    // is never thrown.
                    Exception e = new RuntimeException(msg);
                    Oplog.get().error( v, ExceptionLogger.getStack(e));
                    DtsStatusReporterFactory.get().confInitReportError(e, v.getDestinationEntityConfig());
                }
            });

            // recordFind runs only when nothing changed; a non-empty list is never passed to it.
            if (0 == compareList.size()) {
                recorder.recordFind(compareList);
            }
        }
    }

    /**
     * Steps run in order: table infos, then appid and queue, then the message, so the send happens
     * only once the entity's queue was already initialized or has just been initialized.
     */
    private void sendConfig(SyncConfigCompareInfo v) {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put(DTS_CONFIG_CHANGE_KEY, v);
        final String businessType = v.getBusinessType();
        final String entityNumber = v.getEntitynumber();

        // 确保实体的默认表信息已采集，有刷新时清理缓存
        boolean isFlush=DtsConfigMetaService.instance.ensureCollectDefaultTableInfos(entityNumber);
        // DataSyncConfigCache is cleared only when ensureCollectDefaultTableInfos reports that it
        // refreshed something.
        if(isFlush){
            DataSyncConfigCache.get().removeCache();
        }
        // 队列未初始化时，先确认默认appid再初始化队列
        if (!DtsMQueueDefManager.isinitializedQueue(businessType, entityNumber)) {
            // 配置均完整性ensure与确认，否则不在继续初始化
            final Pair<Boolean, String> pair = DtsConfigMetaService.instance.ensureCollectDefaultAppid(entityNumber);
            final String appid = pair.getValue();

            // The appid returned with the success flag is loaded into DtsConfig before the queue
            // is created, and the same appid goes into the cluster notification.
            if (pair.getKey()) {
                final DtsConfig config = DtsConfig.get();
                config.reloadAppidByEntityNumber(businessType, entityNumber, appid);
                DtsMQueueDefManager.initQueueIfAbsent(businessType, entityNumber);
                // 通知集群其他节点的配置变更监听者订阅MQ
                DtsConfigChangeNotifier.fireDtsConfigChangeNotify(businessType, entityNumber, appid);
            } else {
                logger.error(String.format(
                        "kd.bos.dts.service.DtsConfigMonitor.sendConfig initQueueIfAbsent failed, businessType:%s, entityNumber:%s",
                        businessType, entityNumber));
                // Returns without sending or recording the task, so this config is not sent in
                // this run.
                return;
            }
        }

        // The whole compare info travels in the message map; the task is recorded as submitted
        // only after the send call returns.
        DtsMsgSender.send(Constant.DTS_REGION, Constant.DTS_CONFIG_QUEUE, m);
        Oplog.get().recordTask(v, Status.submit_sync_task, v.getInnerId());
    }

    /**
     * 删除集群DTS同步日志
     */
    private void runDeleteDtsMonitorLogTask() {
        // Unlike the other jobs there is no upgrade check; each DTS-enabled account purges both
        // the relational and the ES logs.
        List<Account> accounts = DtsUtils.getAllAccountsOfCurrentEnv();

        accounts.forEach(account -> {
            ThreadLifeCycleManager.start();
            RequestContext context = RequestContext.create();
            // 设置当前线程上下文的账户id和租户id
            context.setAccountId(account.getAccountId());
            context.setTenantId(account.getTenantId());

            try {
                if (DtsAccountPower.isAccountDtsEnable()) {
                    //删除关系型数据库的DTS监控日志
                    if (!Boolean.getBoolean("dts.log.keep")){
                        // Skipped when system property dts.log.keep is "true" in any case; a
                        // failure here is logged and the ES purge still runs.
                        try{
                            DtsSnapConfigDao.instance.deleteDataSyncLog();
                        }catch(Exception e){
                            ExceptionLogger.error(DtsConfigMonitor.class, "dts delDtsMonitorLog error", e);
                        }
                    }

                    String logDay = System.getProperty("dts.monitor.log.day", "7");
                    // Cutoff is the start of today minus the day count: with the default 7,
                    // entries at or before midnight seven days ago are deleted. A non-numeric
                    // value throws NumberFormatException, caught by the outer catch, so the ES
                    // purge is skipped for that account.
                    Date beforeDay = DateUtil.addDay(DateUtil.getNowDayBegin(), -Integer.parseInt(logDay));
                    //删除ES中的DTS监控日志
                    DeleteByQueryRequest request = new DeleteByQueryRequest(new String[]{StoreageHelper.indexName});
                    // lte makes the cutoff inclusive.
                    QueryBuilder queryBuilder = QueryBuilders.rangeQuery("dts_timestap").lte(beforeDay.getTime());
                    request.setQuery(queryBuilder);
                    BulkByScrollResponse response;
                    long delNum = 0l;
                    try {
                        response = StoreageHelper.getRestClient().deleteByQuery(request, RequestOptions.DEFAULT);
                        // delNum stays 0 when the request throws IOException, which is logged and
                        // not rethrown.
                        delNum = response.getStatus().getDeleted();
                        ExceptionLogger.log(DtsConfigMonitor.class, "dts delete monitor log time:{}, num={}:", new Object[]{new Date(), delNum});
                    } catch (IOException e) {
                        ExceptionLogger.error(DtsConfigMonitor.class, "dts delDtsMonitorLog error", e);
                    }
                }
            } catch (Exception e) {
                ExceptionLogger.log(DtsConfigMonitor.class, "DtsConfigMonitor runDeleteDtsMonitorLogTask error ", e);
            } finally {
                ThreadLifeCycleManager.end();
            }
        });
    }
}
