/*
 * Checks whether an entity's source records match the destination that its transfer rule picks,
 * and can push the differing records again. check compares record counts through the rule's
 * ConsistenceChecker first, and only when they match does it stream source primary keys in batches
 * of 1000 to ask which keys the target lacks. checkAndRepair streams every key inside a
 * transaction, gathers the keys the target lacks and passes them to Retry in chunks, then looks
 * for target keys that the source lacks. Both methods return a map whose status is "1", "0" for a
 * mismatch found by check, or "-1" when an exception was caught, together with a msg.
 */
package kd.bos.dts.check.consistence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bundle.BosRes;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dts.DtsUtils;
import kd.bos.dts.define.DestinationRuleConfig;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.dts.retry.Retry;
import kd.bos.orm.ORM;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.query.QFilter;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

import org.roaringbitmap.longlong.Roaring64NavigableMap;
import org.roaringbitmap.longlong.Roaring64NavigableMapUtil;

public class Checker {
	private static final String STATUS = "status";
	private static final String DTS_CHECK_EXCEED_LIMIT = "dts.check.exceed.limit";
	/**
	 * 判断源表记录数和目标表记录数是否一致,不一致的话直接返回;一致的话再按主键分批检查目标中是否存在
	 */
	public static Map<String, String> check(DestinationRuleConfig ruleConfig) {
		// Capacity 2 because only status and msg are ever stored.
		Map<String, String> retMap = new HashMap<>(2);
		String entityNumber=ruleConfig.getEntityNumber();
		DestinationTransRule transRule = ruleConfig.getRule();
		try {
			ORM orm = ORM.create();
			ExceptionLogger.log(Checker.class, "checker begion..");
			long sourceCount = orm.count(entityNumber, entityNumber, null);
			ExceptionLogger.log(Checker.class, "checker get sourceCount:%s", new Object[]{sourceCount});
			ConsistenceChecker cc = ConsistenceCheckerFactory.getChecker(transRule);
			// diffCount is read as source minus target: the message reports sourceCount -
			// diffCount as the target count, so a source of 100 and a diff of 3 shows 97.
			long diffCount = cc.getDiffCount(sourceCount, entityNumber);

			ExceptionLogger.log(Checker.class, "checker get diffCount:%s", new Object[]{diffCount});
			if (diffCount != 0) {
				retMap.put(STATUS, "0");
				//数据不一致,源数据数量:{0},目标数据数量:{1},是否修复?
				retMap.put("msg", BosRes.get("bos-dts", "Checker_0", "数据不一致,源数据数量:{0},目标数据数量:{1},是否修复?", new Object[]{sourceCount, sourceCount - diffCount}));
				return retMap;
			} else {
				String pkName = DtsUtils.getEntityPKName(entityNumber);
				Set<Object> ids = new HashSet<>();
				Class<?> idType=null;
				try (DataSet ds = orm.queryDataSet(entityNumber, entityNumber, pkName, null, null)) {
					while (ds.hasNext()) {
						Row r = ds.next();
						// The first row's key class becomes the type that checkPksExists uses for
						// every batch; a null first key throws here and the exception ends up as
						// status -1.
						if (idType == null) {
							Object o = r.get(pkName);
							idType = o.getClass();
							ids.add(o);
						}else {
							ids.add(r.get(pkName));
						}
						// The set grows by at most one per row and is cleared at 1000, so equality
						// is enough; the first batch with missing keys returns early and later
						// rows go unchecked.
						if (ids.size() == 1000) {
							Set<Object> compare = cc.checkPksExists(entityNumber, ids, idType);
							if (!compare.isEmpty()) {
								retMap.put(STATUS, "0");
								retMap.put("msg", BosRes.get("bos-dts", "Checker_1", "数据不一致,这些记录在目标地址不存在，是否修复:", new Object[0]) + compare);
								return retMap;
							}
							else {
								ids.clear();
							}
						}
					}
				}
				// Remainder batch: 2500 rows give two full batches, then these 500.
				if (ids.size() > 0) {
					Set<Object> compare = cc.checkPksExists(entityNumber, ids, idType);
					if (!compare.isEmpty()) {
						retMap.put(STATUS, "0");
						retMap.put("msg", BosRes.get("bos-dts", "Checker_1", "数据不一致,这些记录在目标地址不存在，是否修复:", new Object[0]) + compare);
						return retMap;
					}
				}
				retMap.put(STATUS, "1");
				retMap.put("msg", BosRes.get("bos-dts", "Checker_2", "源数据与目标数据一致,数量: ", new Object[0]) + sourceCount);
				return retMap;
			}
		}catch (Exception e){
			retMap.put(STATUS, "-1");
			retMap.put("msg", e.getMessage());
			return retMap;
		}
	}

	/*原样返回完整Id字符串，不做转换*/
	public static String parseIdStringInES(String string) {
		// Returns the input unchanged.
		return string;
	}
	

	public static Map<String, Object> checkAndRepair(DestinationRuleConfig ruleConfig) {
		String entityNumber=ruleConfig.getEntityNumber();
		DestinationTransRule transRule = ruleConfig.getRule();
		Map<String, Object> returnMap = new HashMap<>();
		ORM orm = ORM.create();
		String pkName = DtsUtils.getEntityPKName(entityNumber);
		ConsistenceChecker cc = ConsistenceCheckerFactory.getChecker(transRule);
		// 当前批次的id、待重试的id、已经修复的id
		Set<Object> ids = new HashSet<>();
		List<Object> retryIds = new ArrayList<>();
		List<Object> repairedIds = new ArrayList<>();
		// ID为整型的记录id存放在bitmap, 非整型的存放在另外一个set
		Set<Object> allSourceIds = new HashSet<>();
		Roaring64NavigableMap roarAllSourceIds = new Roaring64NavigableMap();
		// Set once the bitmap outgrows getExceedLimit; the bitmap is then cleared and left empty,
		// so the reverse check for long keys is skipped.
		boolean exceed = false;
		boolean isLong = true;
		int batchSize = 1000;
		Class<?> idType = null;
		try (TXHandle tx = TX.required()){
			try (DataSet ds = orm.queryDataSet(entityNumber, entityNumber, pkName, new QFilter[0], "id")) {
				while (ds.hasNext()) {
					Row r = ds.next();
					Object o = r.get(pkName);
					if (idType == null) {
						// 初始化id类型
						idType = o.getClass();
						ids.add(o);
						// idType is a concrete runtime class and Long is final, so this holds only
						// for Long keys, which makes the (long) cast below valid.
						isLong = idType.isAssignableFrom(Long.class);
					}else {
						ids.add(o);
					}
					//是否为long类型，如果是，使用bitmap存储
					if (isLong) {
						if (!exceed) {
							roarAllSourceIds.add(new long[] { (long) o });
							if (Roaring64NavigableMapUtil.getHighToBitmapSize(roarAllSourceIds) > getExceedLimit()) {
								roarAllSourceIds.clear();
								exceed = true;
							}
						}
					}
					//其他类型保存到set
					else {
						allSourceIds.add(o);
					}
					//批量保存check出的ids,批量重试
					if (ids.size() >= batchSize) {
						try (TraceSpan span = Tracer.create("checkPksExists.queryBatch", "queryPage")) {
							Set<Object> compare = cc.checkPksExists(entityNumber, ids, idType);
							retryIds.addAll(compare);
							ids.clear();
							// Missing keys build up across batches and are retried only after more
							// than 1000 gather; each retried key is recorded as repaired.
							if (retryIds.size() > batchSize) {
								Retry.get().retry(ruleConfig.getRule(), entityNumber, retryIds);
								repairedIds.addAll(retryIds);
								retryIds.clear();
							}
						}
					}
				}
				//最后没满批次的ids，重试
				if (ids.size() > 0) {
					retryIds.addAll(cc.checkPksExists(entityNumber, ids, idType));
				}
				// Flushes whatever retries are still pending so that repairedIds also counts them.
				if (retryIds.size() > 0) {
					Retry.get().retry(ruleConfig.getRule(), entityNumber, retryIds);
					repairedIds.addAll(retryIds);
					retryIds.clear();
				}
			}
		}catch (Exception e){
			// A failure here returns before the reverse check runs.
			returnMap.put(STATUS, "-1");
			returnMap.put("msg", e.getMessage());
			return returnMap;
		}
		/*判断目标表中是否有原表中不存在的id*/
		if(idType!=null) {
			if (isLong) {
				// 直接使用bitmap跟目标数据进行比较
				if (!exceed) {
					retryIds.addAll(cc.checkPksNotInWithBitmap(entityNumber, roarAllSourceIds));
				}
			}
			//通过id集合跟目标数据进行比较
			else {
				retryIds.addAll(cc.checkPksNotIn(entityNumber, allSourceIds, idType));
			}
		}
		// Target-only keys are retried here but never added to repairedIds, so the reported count
		// leaves them out.
		Retry.get().retry(ruleConfig.getRule(), entityNumber, retryIds);
		returnMap.put(STATUS, "1");
		int rsize = repairedIds.size();
		returnMap.put("msg", rsize > 0 ? (" have repaired " + rsize) : "not need to repair");
		// With more than 50 repaired keys only a count string is returned instead of the list.
		returnMap.put("repairIds", (rsize > 50 ? (" count is" + rsize) : repairedIds));
		return returnMap;
	}
	
	private static long getExceedLimit() {
		// Read from the system property dts.check.exceed.limit, with a default of 1,000,000.
		return Long.getLong(DTS_CHECK_EXCEED_LIMIT, 1000000L);
	}
}
