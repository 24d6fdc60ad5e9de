/*
 * Holds each account's (tenant's) data sync configuration, loaded from t_dts_datasyncconfig: the
 * enabled business types, the entities of each type, each entity's appid, and the queue split
 * policy and split keys. get() returns the instance for the current request's account.
 * initDtsConfig loads the rows with retries and fills the maps, then initDtsQueueSplitKeys derives
 * split keys through getDtsQueueSplitKey, which relies on getBusinesstypeSplitType and the appid
 * map. runCheckDtsConfigMetaTask later fills in missing appids and refreshes cached keys through
 * reloadAppidByEntityNumber. Most derived values are cached with computeIfAbsent, so each is
 * computed once per key.
 */
package kd.bos.dts.config;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.locks.LockSupport;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dts.Constant;
import kd.bos.dts.DtsQueueSplitType;
import kd.bos.dts.DtsUtils;
import kd.bos.dts.config.change.DtsConfigChangeNotifier;
import kd.bos.dts.exception.DtsErrorCode;
import kd.bos.dts.service.DtsMQueueDefManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datasync.DtsExcludeSyncContext;
import kd.bos.orm.datasync.agent.BusinessTypeEnable;
import kd.bos.orm.datasync.agent.RelationTablesCache;
import kd.bos.orm.datasync.meta.DtsConfigMetaService;
import kd.bos.orm.datasync.meta.UpgraderColumnAppid;
import kd.bos.orm.datasync.repository.DtsTableConfigRepository;
import kd.bos.util.Pair;
import kd.bos.util.StringUtils;

/**
 * 同步配置信息
 */
public class DtsConfig {

    private static Log logger = LogFactory.getLog(DtsConfig.class);
    /**
     * One instance per account id, created lazily by get(); the shown code never removes an entry.
     */
    private static Map<String, DtsConfig> instances = new ConcurrentHashMap<>(2);

    /**
     * Maps entity number to appid; filled by initDtsConfig and getAppidByEntityNumber, and
     * overwritten by reloadAppidByEntityNumber.
     */
    private ConcurrentHashMap<String, String> appidNameMap = new ConcurrentHashMap<>(8);

    /**
     * 启用的业务类型
     */
    private Set<String> businesstypes = new HashSet<>();

    /**
     * Caches the split policy per business type; once computed, later changes to the system
     * properties are not seen.
     */
    private ConcurrentHashMap<String, DtsQueueSplitType> businesstypeSplitTypeMap = new ConcurrentHashMap<>(8);
    /**
     * Business type to its entity numbers, filled row by row in initDtsConfig.
     */
    private Map<String, Set<String>> businesstypeEntitiesMap = new ConcurrentHashMap<>(16);
    /**
     * 队列分组键
     */
    private Set<String> splitKeys = new HashSet<>();
    /**
     * Caches split keys under "businesstype#entityNumber"; only reloadAppidByEntityNumber replaces
     * an entry once it exists.
     */
    private ConcurrentHashMap<String, String> businesstypeEntitySplitMap = new ConcurrentHashMap<>(8);
    /**
     * Read on every getRetryTimes call, so it can change between loads; the default is 5.
     */
    private final static String DTS_CONFIG_LOAD_RETRY_TIMES = "dts.config.load.retry.times";
    /**
     * Read once when the class loads; it decides whether a failed load throws or ends the JVM.
     */
    private final static boolean configInitErrorThenSystemExit = Boolean.parseBoolean(System.getProperty("dts.config.load.error.sysexit", "false"));


    private DtsConfig() {
    }

    /**
     * 获取当前租户的配置信息
     *
     * @return DtsConfig
     */
    public static DtsConfig get() {
        String accountId = RequestContext.get().getAccountId();
        // Concurrent callers in the same account receive the same instance because computeIfAbsent
        // is atomic per key.
        return instances.computeIfAbsent(accountId, v -> new DtsConfig());
    }

    /**
     * 获取需要监听的分组信息
     *
     * @return 分组键集合
     */
    public Set<String> getDtsQueueSplitKeys() {
        return splitKeys;
    }

    public void addDtsQueyeSplitKey(String splitKey) {
        // A set, so adding an existing key has no effect.
        splitKeys.add(splitKey);
    }

    /**
     * 初始化分组信息
     */
    public void initDtsQueueSplitKeys() {
        // Each business type added by initDtsConfig gets an entities set in the same row, so the
        // lookup below finds one for those types. Only keys flagged valid are collected; with
        // splitting disabled that is the single empty string.
        Set<String> businesstypes = getBusinesstypes();
        for (String businesstype : businesstypes) {
            Set<String> entities = getBusinesstypeEntities(businesstype);
            entities.forEach(entityNumber -> {
                Pair<Boolean, String> pair = getDtsQueueSplitKey(businesstype, entityNumber);
                if (pair.getKey()) {
                    splitKeys.add(pair.getValue());
                }
            });
        }
    }

    /**
     * 获取队列的分组信息，格式为 -租户-业务类型[-云/应用/实体]
     * 1、分组按应用：-租户-业务类型-应用编码
     * 2、分组按云：-租户-业务类型-云编码
     * 3、分组按实体：-租户-业务类型-实体标识
     * 4、分组按业务类型：-租户-业务类型
     * 5、分组按租户：-租户
     * 未启用队列拆分时分组键为空串
     *
     * @param businesstype 业务类型
     * @param entityNumber 实体标识
     * @return 分组键是否有效及分组键
     */
    public Pair<Boolean, String> getDtsQueueSplitKey(String businesstype, String entityNumber) {
        // Both values form part of the cache key and the split key, so empty input is rejected
        // before anything is cached.
        if (StringUtils.isEmpty(businesstype) || StringUtils.isEmpty(entityNumber)) {
            throw new KDException(DtsErrorCode.cannotbenull, "businesstype and entityNumber");
        }
        // With queue splitting disabled globally, every entity shares the empty key, which is
        // always valid and is not cached.
        if (!DtsUtils.isDtsQueueSplit()) {
            return new Pair<>(true, "");
        }
        String businesstypeEntityKey = businesstype + "#" + entityNumber;
        DtsQueueSplitType queueSplitType = getBusinesstypeSplitType(businesstype);
        boolean valid = true;
        // The key is flagged invalid only under the application policy when the entity has no
        // appid; it is still built and cached below.
        if (queueSplitType == DtsQueueSplitType.application) {
            String appid = DtsConfig.get().getAppidByEntityNumber(entityNumber);
            if (StringUtils.isEmpty(appid)) {
                valid = false;
            }
        }
        // The first call for a pair builds and caches the key, and later calls return it
        // unchanged. Example: account 100, type sync, entity bd_material under the entity policy
        // gives "-100-sync-bd_material"; under the account policy it gives "-100".
        String splitKey = businesstypeEntitySplitMap.computeIfAbsent(businesstypeEntityKey, item -> {
            // 添加时如果已经存在可以不做覆盖
            StringBuilder sb = new StringBuilder();
            sb.setLength(0);
            sb.append("-")
                    .append(RequestContext.get().getAccountId());
            if (queueSplitType == DtsQueueSplitType.businesstype) {
                sb.append("-")
                        .append(businesstype);
            } else if (queueSplitType == DtsQueueSplitType.cloud) {
                // The cloud id is always empty, so a cloud key ends in a dash, e.g. "-100-sync-".
                sb.append("-")
                        .append(businesstype);
                sb.append("-")
                        .append(getCloudidByEntityNumber(entityNumber));
            } else if (queueSplitType == DtsQueueSplitType.application) {
                sb.append("-")
                        .append(businesstype);
                // This goes through the appid cache, which may query the table config repository.
                String appid = getAppidByEntityNumber(entityNumber);
                sb.append("-")
                        .append(appid);
            } else if (queueSplitType == DtsQueueSplitType.entity) {
                sb.append("-")
                        .append(businesstype);
                sb.append("-")
                        .append(entityNumber);
            }
            // The account policy, or any policy not matched above, leaves only the account
            // segment.
            return sb.toString();
        });
        return new Pair<>(valid, splitKey);
    }

    /**
     * 获取队列策略
     * 1、默认按租户分
     * 2、运行时为按应用分
     * 3、启用队列拆分时，获取具体拆分配置，如果未配置获取默认配置
     * 4、如果dts.queue.split.{businesstype}.enable为false，队列不拆分
     *
     * @param businesstype 业务类型
     * @return DtsQueueSplitType
     */
    public DtsQueueSplitType getBusinesstypeSplitType(String businesstype) {
        // Computed once per business type and then served from the map.
        return businesstypeSplitTypeMap.computeIfAbsent(businesstype, item -> {
            // 直接判断bizrun，而不是去判断UpgraderColumnAppid.isUpgraded()
            if (DtsUtils.dtsBizRunEnable()) {
                // When biz run is enabled, the application policy applies whatever the properties
                // say.
                return DtsQueueSplitType.application;
            }

            // The property name is built from the Constant template and the business type; when it
            // is absent or not "true", the result is the account policy.
            boolean businesstypeSplitEnable = Boolean.parseBoolean(System.getProperty(String.format(Constant.DTS_QUEUE_BUSSINESSTYPE_SPLIT, businesstype), "false"));
            if (businesstypeSplitEnable) {
                String queueSplitType = System.getProperty(String.format(Constant.DTS_QUEUE_BUSINESSTYPE_SPLIT_TYPE, businesstype), DtsQueueSplitType.businesstype.getName());
                // The application policy is downgraded to businesstype while the appid column is
                // not upgraded, because application keys need an appid.
                if (DtsQueueSplitType.application.getName().equals(queueSplitType) && !UpgraderColumnAppid.isUpgraded()) {
                    queueSplitType = DtsQueueSplitType.businesstype.getName();
                }
                return DtsQueueSplitType.getType(queueSplitType);
            } else {
                return DtsQueueSplitType.account;
            }
        });
    }

    /**
     * 加载同步配置的业务类型、对象信息和appid信息
     */
    public void initDtsConfig() {
        // Selects distinct business type and entity pairs from enabled configs whose status is not
        // stopped.
        String sql = " select distinct fbusinesstype,fentitynumber,fstatus from t_dts_datasyncconfig where fenable='1' and fstatus != 'stopped' ";
        int loopTimes = 0;
        boolean errorBoolean = false;
        // If the retry count is zero or negative, the body never runs, errorBoolean stays false,
        // and only split keys are built from whatever is already loaded.
        while (loopTimes < getRetryTimes()) {
            // Reset on each attempt so that a later success clears an earlier failure.
            errorBoolean = false;
            // Each attempt runs in its own new transaction and exclude-sync context, both closed
            // when the attempt ends.
            try (DtsExcludeSyncContext ignored = DtsExcludeSyncContext.create();
                 TXHandle h = TX.requiresNew()) {
                DB.query(DBRoute.basedata, sql, new Object[0], (ResultSet rs) -> {
                    try {
                        while (rs.next()) {
                            String businesstype = rs.getString("fbusinesstype");
                            // 业务类型被停用，则跳过
                            if (!BusinessTypeEnable.instance.isBusinessTypeEnable(businesstype)) {
                                continue;
                            }
                            // The sets and maps accumulate across attempts and calls; rows added
                            // by a failed attempt stay, and adding them again has no effect.
                            businesstypes.add(businesstype);
                            // 预先加载业务类型的队列拆分策略
                            getBusinesstypeSplitType(businesstype);

                            // Relation tables are reloaded for every row, including repeated
                            // entities.
                            String entityNumber = rs.getString("fentitynumber");
                            RelationTablesCache.get().reloadRelationTables(entityNumber);

                            // The first entity of a business type creates a set with capacity 2.
                            Set<String> entities = businesstypeEntitiesMap.get(businesstype);
                            if (entities == null) {
                                entities = new HashSet<String>(2);
                                businesstypeEntitiesMap.putIfAbsent(businesstype, entities);
                            }
                            entities.add(entityNumber);

                            // Resolves the appid up front; when the repository returns null, no
                            // entry is stored.
                            appidNameMap.computeIfAbsent(entityNumber, k -> {
                                return getDefaultAppid(entityNumber);
                            });
                        }
                        return null;
                    } catch (SQLException e) {
                        // The wrapped exception propagates out of DB.query and is caught below as
                        // a failed attempt.
                        throw new KDException(e, BosErrorCode.sQL,
                                String.format("Error:%s", e.getMessage()));
                    }
                });
            } catch (Throwable e) {
                // Any Throwable, errors included, counts as a failed attempt and is logged
                // together with the SQL.
                errorBoolean = true;
                String msg = String.format("dtserror:%s;  sql:%s", e.getMessage(), sql);
                logger.error(msg, e);
            }
            if (errorBoolean) {
                // Only failures count, so the default of 5 allows at most 5 attempts.
                loopTimes++;
                try {
                    // A random pause of up to 5 seconds separates attempts. If interrupted, the
                    // interrupt is kept and no further attempt runs.
                    Thread.sleep(ThreadLocalRandom.current().nextInt(5000));
                } catch (InterruptedException e) {
                    logger.error("dtserror:" + e.getMessage(), e);
                    Thread.currentThread().interrupt();
                    break;
                }
            } else {
                // A successful attempt ends the loop at once.
                break;
            }
        }

        // Every attempt failed. By default this throws. With dts.config.load.error.sysexit=true it
        // logs, waits 5 s (5,000,000,000 ns) and exits the JVM with status 1.
        if (errorBoolean) {
            if (!configInitErrorThenSystemExit) {
                throw new KDException(BosErrorCode.sQL, "dtserror, failed to initDtsConfig after " + getRetryTimes() + " retry attmpts.");
            }

            logger.error("dtserror, failed to initDtsConfig after " + getRetryTimes() + " retry attmpts,Execute System.exit(1) starting to exit the service ", new Exception());
            LockSupport.parkNanos(5000000000L);
            System.exit(1);
        }

        // Reached after a successful load, or when no attempt ran; the throw and exit paths never
        // get here.
        initDtsQueueSplitKeys();
    }

    /**
     * check同步配置的appid信息，若appid不存在，自动补偿默认appid
     */
    public void runCheckDtsConfigMetaTask() {
        // Same query as initDtsConfig, but run once, with no retries.
        StringBuilder sql = new StringBuilder();
        sql.append(" select distinct fbusinesstype,fentitynumber,fstatus from t_dts_datasyncconfig where fenable='1' and fstatus != 'stopped' ");
        try (TXHandle h = TX.requiresNew();
             DtsExcludeSyncContext ignored = DtsExcludeSyncContext.create()) {
            DB.query(DBRoute.basedata, sql.toString(), new Object[0], (ResultSet rs) -> {
                try {
                    while (rs.next()) {
                        String businessType = rs.getString("fbusinesstype");
                        // Rows of disabled business types are skipped here as well.
                        if (!BusinessTypeEnable.instance.isBusinessTypeEnable(businessType)) {
                            continue;
                        }
                        String entityNumber = rs.getString("fentitynumber");
                        // Non-null appids are cached, so only entities whose lookup comes back
                        // empty reach the repair step.
                        String appid = getAppidByEntityNumber(entityNumber);
                        if (StringUtils.isEmpty(appid)) {
                            // 若appid不存在则重新计算并设定appid
                            Pair<Boolean, String> pair = DtsConfigMetaService.instance.ensureCollectDefaultAppid(entityNumber);
                            boolean rst = pair.getKey();
                            if (rst) {
                                appid = pair.getValue();
                                get().reloadAppidByEntityNumber(businessType, entityNumber, appid);

                                // A queue is initialised and listeners are notified only when the
                                // pair has no queue yet; an existing queue just gets the new appid
                                // and split key.
                                boolean isinit = DtsMQueueDefManager.isinitializedQueue(businessType, entityNumber);
                                if (!isinit) {
                                    DtsMQueueDefManager.initQueueIfAbsent(businessType, entityNumber);
                                    DtsConfigChangeNotifier.fireDtsConfigChangeNotify(businessType, entityNumber, appid);
                                }
                            } else {
                                // A failed entity is logged and the loop moves on to the next row.
                                logger.error(String.format("DtsConfig.runCheckDtsConfigMetaTask initQueueIfAbsent failed, businessType:%s, entityNumber:%s", businessType, entityNumber));
                            }
                        }
                    }
                    return null;
                } catch (SQLException e) {
                    throw new KDException(e, BosErrorCode.sQL,
                            String.format("Error:%s", e.getMessage()));
                }
            });
        } catch (Exception e) {
            String msg = String.format("DtsConfig.runCheckDtsConfigMetaTask:%s;  sql:%s", e.getMessage(), sql);
            logger.error(msg, e);
            // The failure is logged and then rethrown to the caller.
            throw e;
        }
    }

    /**
     * Returns the live set, not a copy.
     */
    public Set<String> getBusinesstypes() {
        return businesstypes;
    }

    /**
     * Returns null for a business type that was not loaded.
     */
    public Set<String> getBusinesstypeEntities(String businesstype) {
        return businesstypeEntitiesMap.get(businesstype);
    }

    public String getAppidByEntityNumber(String entityNumber) {
        // ConcurrentHashMap stores nothing when the function returns null, so an entity without an
        // appid is looked up in the repository again on every call.
        return appidNameMap.computeIfAbsent(entityNumber, k -> {
            return getDefaultAppid(entityNumber);
        });
    }

    public void reloadAppidByEntityNumber(String businesstype, String entityNumber) {
        // Recomputes the appid from the repository before delegating.
        String appid = getDefaultAppid(entityNumber);
        if (appid == null) {
            logger.info("DtsConfig.reloadAppidByEntityNumber(String businesstype, String entityNumber), businesstype: "
                    + businesstype + ", entityNumber: " + entityNumber + ", appid is null");
            return;
        }

        reloadAppidByEntityNumber(businesstype, entityNumber, appid);
    }

    public void reloadAppidByEntityNumber(String businesstype, String entityNumber, String appid) {
        // A null appid leaves both the appid map and the split keys untouched.
        if(appid == null) {
            logger.info("DtsConfig.reloadAppidByEntityNumber(String businesstype, String entityNumber, String appid), businesstype: "
                    + businesstype + ", entityNumber: " + entityNumber + ", appid is null");
            return;
        }

        // Replaces any appid cached earlier for the entity.
        appidNameMap.put(entityNumber, appid);

        // 更新businesstypeEntitySplitMap中的配置
        String businesstypeEntityKey = businesstype + "#" + entityNumber;

        DtsQueueSplitType queueSplitType = getBusinesstypeSplitType(businesstype);
        // Only application keys contain the appid, so keys under other policies stay correct.
        // Example: account 100, type sync, appid app1 gives "-100-sync-app1".
        if (queueSplitType == DtsQueueSplitType.application) {
            StringBuilder sb = new StringBuilder();
            sb.append("-")
                    .append(RequestContext.get().getAccountId());

            sb.append("-")
                    .append(businesstype);
            sb.append("-")
                    .append(appid);
            // Overwrites the key cached by getDtsQueueSplitKey, including one built while the
            // appid was missing.
            businesstypeEntitySplitMap.put(businesstypeEntityKey, sb.toString());
        }
    }

    /**
     * 根据实体获取云
     * cloudid默认为空
     *
     * @param entityNumber 实体
     * @return 云标识
     */
    public String getCloudidByEntityNumber(String entityNumber) {
        return "";
    }

    private String getDefaultAppid(String entityNumber) {
        // The single source of default appids for the cache and the reload methods.
        return DtsTableConfigRepository.get().getAppidFromTableConfig(entityNumber);
    }

    private int getRetryTimes() {
        // Integer.getInteger returns 5 when the property is absent or not a valid integer.
        return Integer.getInteger(DTS_CONFIG_LOAD_RETRY_TIMES, 5);
    }
}
