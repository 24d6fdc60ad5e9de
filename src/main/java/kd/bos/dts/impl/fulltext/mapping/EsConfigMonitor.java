/*
 * Loads the full-text field configuration of one region and account from the search store's
 * monitor index and answers table and entity lookups on it. _init pages through the index rows and
 * folds them into a map from table name to entity name to TableMeta. Rows with a language other
 * than "py" are stored under the table name plus the multi-language suffix, and rows whose
 * language is "py" set the py flag on fields. init and containsTable rebuild the map when it is
 * unloaded or the NotifyCache refresh flag is absent, and a successful load puts the flag back.
 * The lookup methods read the last published map without locking.
 */
package kd.bos.dts.impl.fulltext.mapping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dts.DtsUtils;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.dts.impl.NotifyCache;
import kd.bos.dts.impl.fulltext.access.ESAccess;
import kd.bos.fulltext.common.util.CommonUtil;

public class EsConfigMonitor {
	
    /**
     * One instance per region and account, keyed by the plain concatenation of region and account
     * id.
     */
    private static Map<String, EsConfigMonitor> instances = new ConcurrentHashMap<>(2);
    
    private static final String PY = "py";
    
    private static final String FULLTEXT_INDEX_TYPE = "t_monitor";
    
	/**
	 * _init reads these columns by position, so the order here must match the indexes used there.
	 */
	private static final String[] TMONITORFIELDS = new String[] { "fpropertyName","entityName", "tableName","fieldName", "flang", "fdataType" };
    
	/**
	 * Per region, the millisecond time of the last logged load failure, used to log at most about
	 * once a minute.
	 */
	private static Map<String, Long> errorTimeRecord = new ConcurrentHashMap<>(2);
	
	/**
	 * Static, so the once-a-minute logging check is serialized across all instances.
	 */
	private static Object lockObject = new Object();
	/**
	 * Volatile so a fully built map replaced by _init is seen by readers that take no lock.
	 */
	private volatile Map<String, Map<String, TableMeta>> tablesMap;
    private String region;
        
	public static EsConfigMonitor get(String region) {
		return instances.computeIfAbsent(region + RequestContext.get().getAccountId(), p -> new EsConfigMonitor(region));
	}
    
	EsConfigMonitor(String region) {
        this.region = region;
	}
	
	
    private String getMonitorIndexName() {
		return CommonUtil.getIndexNamePrefix(region) + "_monitor";
	}
    
	public  void init() {
		// Runs without a lock; concurrent callers may each build a map, and the last one assigned
		// wins.
		if(tablesMap == null || !NotifyCache.get().contains("fulltext_metaconfig_needRefresh")) {
			tablesMap = _init();
		}
	}

	private Map<String, Map<String, TableMeta>> _init(){
		try {
			List<Map<String, String>> configures = new ArrayList<>();
			int batchSize = 1000;
			Object lastSearchAfter = null;
			// The counter only caps the page count at 1000, so at most 1000 × 1000 rows are read.
			for (int i = 0; i < batchSize; i++) {
				List<Map<String, String>> configures_step = ESAccess.get(region).querySearchAfter(getMonitorIndexName(), FULLTEXT_INDEX_TYPE, TMONITORFIELDS, null, lastSearchAfter, batchSize);
				
				if(!configures_step.isEmpty()) {
					// The last row's "_id" is the search-after cursor for the next page.
					lastSearchAfter = configures_step.get(configures_step.size() - 1).get("_id");
				}	
				if (configures_step.isEmpty()) {
					break;
				}
				configures.addAll(configures_step);
				// A page shorter than the batch size is the last one.
				if(configures_step.size() <batchSize) {
					break;
				}
			}
			
			Map<String, Map<String, TableMeta>> tableMetas = new HashMap<>();
			for (Map<String, String> configure : configures) {
				String propertyName = configure.get(TMONITORFIELDS[0]);	
				String entityName = configure.get(TMONITORFIELDS[1]);			
				String _tmpTabName = configure.get(TMONITORFIELDS[2]);
				//表名异常
				if(_tmpTabName == null) {
					continue;
				}
				String orignTableName =  _tmpTabName.toLowerCase();
				// A missing field name or the literal text "null" becomes "", and any other name
				// is lower-cased, e.g. "FNAME" becomes "fname".
				String filedName = configure.get(TMONITORFIELDS[3]) == null?"":"null".equals(configure.get(TMONITORFIELDS[3])) ? "" : configure.get(TMONITORFIELDS[3]).toLowerCase();
				String flang = configure.get(TMONITORFIELDS[4]);
				String dataType= configure.get(TMONITORFIELDS[5]);
				boolean isPy = PY.equals(flang);
				// For example, flang "zh_CN" is multi-language, "py" is not, and null or blank is
				// not.
				boolean isMultiLang = !(flang == null || flang.trim().length() == 0 || isPy);
				String tableName = orignTableName;
				if (isMultiLang) {
					tableName += DtsUtils.MULTTABLE_SUFFIX;
				}
				String _tableName = tableName;
				Map<String, TableMeta> entityTableMeta = tableMetas.computeIfAbsent(_tableName, k -> new HashMap<>(2));
				// The first row for a table and entity creates the TableMeta, and later rows reuse
				// it.
				TableMeta table = entityTableMeta.computeIfAbsent(entityName, k -> {
						TableMeta tableM = new TableMeta(_tableName, isMultiLang);
						tableM.setEntityName(entityName);
						return tableM;
				});
				// Rows for the same field in different languages share one FieldMeta; the first
				// row's property name and data type are kept.
				FieldMeta fm = table.getField(filedName);
				if (fm == null) {	
					fm = new FieldMeta();
					fm.setPropertyName(propertyName);
					fm.setFiledName(filedName);
					fm.setDatatype(dataType);
					table.addField(fm);
				}
				if (isMultiLang) {
					fm.addLangStr(flang);
					Map<String, TableMeta> entityTableMap = tableMetas.get(orignTableName);
					if (entityTableMap != null) {
						TableMeta tm = entityTableMap.get(entityName);
						if (tm != null) {
							FieldMeta f = tm.getField(filedName);
							if (f != null && f.isPy()) {
								fm.setPy(true);
							}
						}
					}
				} else if(isPy){
					Map<String, TableMeta> entityTableMap = tableMetas.get(orignTableName + DtsUtils.MULTTABLE_SUFFIX);
					if (entityTableMap != null) {
						TableMeta tm = entityTableMap.get(entityName);
						if (tm != null) {
							FieldMeta f = tm.getField(filedName);
							if (f != null) {
								f.setPy(true);
							}
						}
					}
				}
				// multi-language fields take their py flag from the base table field above
				if (isPy) {
					// For a base-table field, any py row sets the flag.
					fm.setPy(true);
				}
			}
			// Set only after a full successful load, once the map is published.
			tablesMap = tableMetas;
			NotifyCache.get().put("fulltext_metaconfig_needRefresh", "fulltext_metaconfig_needRefresh");
			return tableMetas;
		} catch (Throwable e) {
			try {
				Date date = new Date();
				Long oldTimes = null;
				//每个分区第一次出现异常的时间
				if ((oldTimes = errorTimeRecord.putIfAbsent(region, date.getTime()))==null) {
					ExceptionLogger.error(ESFullTextMapper.class,
							"EsSyncFullTextMapping init error,region:" + region, e);
				}else if(oldTimes !=null && ((date.getTime() - oldTimes)/1000)>60){
					synchronized (lockObject) {
						oldTimes =errorTimeRecord.get(region);
						// Re-checked under the lock so that concurrent failures in the same window
						// log once and reset the time once.
						if(oldTimes !=null && ((date.getTime() - oldTimes)/1000)>60) {
							//重置
							errorTimeRecord.put(region, date.getTime());
							ExceptionLogger.error(ESFullTextMapper.class,
									"EsSyncFullTextMapping init error,region:" + region, e);
						}
					}
				}
			} catch (Exception e1) {}			
			// init stores this empty map, so containsTable answers false, and because the refresh
			// flag is not put here, the next check loads again.
			return new HashMap<>();
		}
	}
	
	public TableMeta getTableMeta(String tableName, String entityName) {
		// Both keys must be in the form _init stores: the lower-cased table name, with the
		// multi-language suffix for language tables.
		return tablesMap.get(tableName).get(entityName);
	}
	
	public Map<String, TableMeta> getTableMetaMap(String tableName) {
		return tablesMap.get(tableName);
	}
	
	public TableMeta getTableMeta(String tableName) {
		// When several entities share the table, which one is returned follows HashMap iteration
		// order.
		return tablesMap.get(tableName).values().iterator().next();
	}

	/**
	 * Reloads first when nothing is loaded yet or the refresh flag is missing, re-checking under
	 * this instance's lock so concurrent callers load once.
	 */
	public boolean containsTable(String tableName) {
		if(tablesMap == null || !NotifyCache.get().contains("fulltext_metaconfig_needRefresh")) {
			synchronized (this) {
				if(tablesMap == null || !NotifyCache.get().contains("fulltext_metaconfig_needRefresh")) {
					init();
				}
			}
		}
		// After a failed load this reads an empty map and returns false.
		return tablesMap.containsKey(tableName);
	}


	public Set<String> getEntityNames(String tableName) {
		Map<String, TableMeta> entityMetas = tablesMap.get(tableName);
		if(entityMetas!=null) {
			// Read-only view of the live key set, or an empty set for an unknown table.
			return Collections.unmodifiableSet(entityMetas.keySet());					
		}
		return Collections.emptySet();
	}
}
