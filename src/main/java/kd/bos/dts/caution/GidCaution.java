/*
 * Keeps an init window for one account and split key in the shared dts cache: two generated ids as
 * bounds plus a running flag, set by begin and end. compare reads them on each call to place a
 * gid, and the init's operation type and change fields sit under the same key.
 */
package kd.bos.dts.caution;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dts.Constant;
import kd.bos.id.IDService;

/**
 * The init window of one split key, kept in the "dts" cache so that every node sees it.
 */
public class GidCaution {

	private static final String BEGIN = "begin";
	private static final String END = "end";
	private static final String RUNNING = "running";
	private static final String OPERATION_TYPE = "operationtype";
	private static final String CHANGE_FIELDS = "changefields";

	private final String cacheKey;

	GidCaution(String key) {
		RequestContext rc = RequestContext.get();
		// The account is read once here, so a handle keeps this key even if it is used later under
		// another request context.
		this.cacheKey = (rc == null ? "" : rc.getAccountId()) + "_caution_" + key;
	}

	private DistributeSessionlessCache cache() {
		return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(Constant.DTS_REGION);
	}

	/**
	 * Opens the window: changes are held while the init runs.
	 */
	public void begin() {
		DistributeSessionlessCache c = cache();
		// Dropping the old end first keeps the previous window's end from pairing with the new
		// begin.
		c.remove(cacheKey, END);
		c.put(cacheKey, BEGIN, String.valueOf(IDService.get().genLongId()));
		c.put(cacheKey, RUNNING, "1");
	}

	/**
	 * Closes the window.
	 */
	public void end() {
		DistributeSessionlessCache c = cache();
		// The end is stored before the flag is removed, so once compare stops returning running
		// both bounds are present.
		c.put(cacheKey, END, String.valueOf(IDService.get().genLongId()));
		c.remove(cacheKey, RUNNING);
	}

	public CautionType compare(long gid) {
		DistributeSessionlessCache c = cache();
		if (c.get(cacheKey, RUNNING) != null) {
			return CautionType.running;
		}
		String begin = c.get(cacheKey, BEGIN);
		String end = c.get(cacheKey, END);
		if (begin == null || end == null) {
			return CautionType.right;
		}
		// Example: begin 100 and end 200 give left for 50, in for 100 through 200, and right for
		// 250.
		if (gid < Long.parseLong(begin)) {
			return CautionType.left;
		}
		return gid <= Long.parseLong(end) ? CautionType.in : CautionType.right;
	}

	public String getOperationType() {
		return cache().get(cacheKey, OPERATION_TYPE);
	}

	public void setOperationType(String operationType) {
		putOrRemove(OPERATION_TYPE, operationType);
	}

	public String getChangeFields() {
		return cache().get(cacheKey, CHANGE_FIELDS);
	}

	public void setChangeFields(String changeFields) {
		putOrRemove(CHANGE_FIELDS, changeFields);
	}

	private void putOrRemove(String field, String value) {
		if (value == null) {
			cache().remove(cacheKey, field);
		} else {
			cache().put(cacheKey, field, value);
		}
	}

	/**
	 * Forgets the window, so that every change counts as after it.
	 */
	public void clearAll() {
		cache().remove(cacheKey, BEGIN, END, RUNNING, OPERATION_TYPE, CHANGE_FIELDS);
	}
}
