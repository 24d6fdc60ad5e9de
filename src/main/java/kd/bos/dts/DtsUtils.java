/*
 * Static helpers for the DTS module. Entity metadata (table alias, primary key, route key, display
 * name) is fetched from DataCacheReader on the first request for each entity number and then kept
 * in ConcurrentHashMaps, which no shown method clears. Other helpers read DTS system properties,
 * parse mapping rules, fetch accounts, and gate debug logging. The queue-split flag is read once
 * at class load, while most other flags are read from system properties on every call.
 */
package kd.bos.dts;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.DataCacheReader;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dts.exception.DtsErrorCode;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datasync.meta.UpgraderColumnAppid;
import kd.bos.util.ConfigurationUtil;

public class DtsUtils
{
  /**
   * The logger is registered under DtsMsgSender's class, so logInfo output appears under that
   * logger's name.
   */
  private static final Log logger = LogFactory.getLog(DtsMsgSender.class);

  public static final String MULTTABLE_SUFFIX = "_l";

  public static final String LOCALFILEDNAME = "flocaleid";

  public static final String MULTTABLEPKFIELDNAME = "fpkid";

  public static final String CONNECTSTR = "_";

  /**
   * Read once at class load with default "true"; changing the property afterwards has no effect
   * here.
   */
  private static final boolean IS_QUEUE_SPLIT = Boolean.parseBoolean(System.getProperty(Constant.DTS_QUEUE_SPLIT, "true"));

  private static ConcurrentHashMap<String, String> tableNameMap = new ConcurrentHashMap<>();

  private static ConcurrentHashMap<String, String> entityRouteKeyMap = new ConcurrentHashMap<>();

  private static ConcurrentHashMap<String, ISimpleProperty> entityPKMap = new ConcurrentHashMap<>();

  private static ConcurrentHashMap<String, LocaleString> entityLocaleMap = new ConcurrentHashMap<>();

  private static final String FIELDSPLITSTR = "#";

  private static boolean enableLog = false;

  static {
    // Registers an observer with default false that updates enableLog whenever the dts.debug.log
    // setting changes.
    ConfigurationUtil.observeBoolean(Constant.DTS_DEBUG_LOG, false,
            enabled -> DtsUtils.enableLog = enabled);
  }

  public static String getTableNameByEntityNumber(String number)
  {
    // The alias is lowercased before caching, so every call for the same number returns the same
    // lowercase name.
    return tableNameMap.computeIfAbsent(number, k -> DataCacheReader.get().getDataEntityType(number).getAlias().toLowerCase());
  }

  public static String getEntityPKName(String number) {
    // entityPKMap is shared by three methods: whichever runs first for a number caches the
    // primary-key property, and the others reuse it.
    return entityPKMap.computeIfAbsent(number, k -> DataCacheReader.get().getDataEntityType(number).getPrimaryKey()).getName();
  }

  public static boolean isEntityPkyIsInteger(String number) {
    int dbtype = entityPKMap.computeIfAbsent(number, k -> DataCacheReader.get().getDataEntityType(number).getPrimaryKey()).getDbType();
    // Returns true only for database type codes 4, -5 or 2.
    return (4 == dbtype) || (-5 == dbtype) || (2 == dbtype);
  }

  public static String getEntityPKFiled(String number) {
    return entityPKMap.computeIfAbsent(number, k -> DataCacheReader.get().getDataEntityType(number).getPrimaryKey()).getAlias();
  }

  public static String getDBRoutKeyByEntityNumber(String number)
  {
    return entityRouteKeyMap.computeIfAbsent(number, k -> DataCacheReader.get().getDataEntityType(number).getDBRouteKey());
  }

  /**
   * A null or empty number returns null and caches nothing. If the metadata lookup throws, a
   * LocaleString built from the number itself is cached, so the lookup is not retried later.
   */
  public static String getDisplayNameLocaleValue(String number) {
    if (StringUtils.isEmpty(number)) {
      return null;
    }
    return entityLocaleMap.computeIfAbsent(number, k -> {
      LocaleString ls = null;
      try {
        ls = DataCacheReader.get().getDataEntityType(number).getDisplayName();
      } catch (Exception e) {
        ls = new LocaleString(number);
      }

      return ls;
    }).getLocaleValue();
  }

  /**
   * Plain concatenation with no separator: ("a","b","c","d") gives "abcd".
   */
  public static String getEntitySplitKey(String entityNumber, String desttype, String region, String mappingRule)
  {
    return entityNumber + desttype + region + mappingRule;
  }

  public static boolean dtsEnable() {
    return Boolean.parseBoolean(System.getProperty(Constant.DATA_SYNC_ENABLE, "true"));
  }

  public static boolean dtsBizRunEnable()
  {
    // All four conditions must hold; the biz-run property defaults to false, so it must be set
    // explicitly.
    return (IS_QUEUE_SPLIT) && 
      (Instance.isAppSplit()) && 
      (Boolean.parseBoolean(System.getProperty(Constant.DTS_BIZ_RUN_ENABLE, "false"))) && 
      (UpgraderColumnAppid.isUpgraded());
  }

  public static String getAppidBuQueueName(String queueName)
  {
    // Returns the segment after the last hyphen: "x-y-z" gives "z", and a name with no hyphen is
    // returned whole.
    String[] splits = queueName.split("-");
    return splits[splits.length - 1];
  }

  public static boolean isDtsQueueSplit()
  {
    return IS_QUEUE_SPLIT;
  }

  public static boolean isAsyncInitImportData() {
    return Boolean.parseBoolean(System.getProperty(Constant.DATA_INIT_ASYNC_ENABLE, "false"));
  }

  public static boolean isKsqlLog() {
    return Boolean.parseBoolean(System.getProperty(Constant.RECORD_SQL_ENABLE, "false"));
  }

  /**
   * Defaults to "zookeeper" when the property is unset.
   */
  public static String getDTSElectMode() {
    return System.getProperty(Constant.DTS_ELECT_MODE, "zookeeper");
  }

  /**
   * Returns a single-entry map from the rule name to its field mapping. For example, "idx#a=b;c=d"
   * gives {"idx": {"a":"b","c":"d"}}, where commas or semicolons separate the pairs. A rule with
   * no "#", or with "#" only at position 0, is stored whole with an empty map. More than one "#",
   * or a pair that does not split into exactly one key and one value on "=", throws KDException.
   */
  public static Map<String, Map<String, String>> parseMappingRule(String rule)
  {
    Map<String, Map<String, String>> val = new HashMap<>(1);
    if (rule.indexOf("#") > 0) {
      String[] ruleDetail = rule.split("#");
      String ruleMapping = ruleDetail[0];
      Map<String, String> fileds = new HashMap<>(1);
      val.put(ruleMapping, fileds);
      if (ruleDetail.length != 2) {
        throw new KDException(DtsErrorCode.unsupport, new Object[] { 
          "unsupport EsTransmitter`s mappingRule type:" + rule + " ,filed error : " });
      }
      String[] filedPairs = ruleDetail[1].split(",|;");
      for (String filedPairStr : filedPairs) {
        String[] filedKV = filedPairStr.split("=");
        if (filedKV.length != 2) {
          throw new KDException(DtsErrorCode.unsupport, new Object[] { 
            "unsupport EsTransmitter`s mappingRule type:" + rule + " ,filed error : " + filedPairStr });
        }
        fileds.put(filedKV[0], filedKV[1]);
      }
    } else {
      // The empty map is immutable, so callers cannot add fields to it.
      val.put(rule, Collections.emptyMap());
    }
    return val;
  }

  /**
   * A KDException is logged and turned into an empty list; other exceptions propagate to the
   * caller.
   */
  public static List<Account> getAllAccountsOfCurrentEnv() {
    try {
      return AccountUtils.getAllAccountsOfCurrentEnv();
    } catch (KDException kdException) {
      ExceptionLogger.log(DtsUtils.class, "can not get account info: " + ExceptionLogger.getStack(kdException)); }
    return Collections.emptyList();
  }

  public static boolean isSearchAfter()
  {
    // True only when the query model property is exactly "searchafter"; it defaults to
    // "searchscroll".
    return "searchafter".equals(System.getProperty("elasticsearch.query.model", "searchscroll"));
  }

  public static void logInfo(String msg) {
    if (enableLog)
      logger.info(msg);
  }
}
