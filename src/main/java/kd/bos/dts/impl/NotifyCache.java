/*
 * Keeps shared flags in the dts cache through one instance; each call prefixes the key with the
 * current account, so the same name in two accounts gives two entries.
 */
package kd.bos.dts.impl;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dts.Constant;

/**
 * Flags shared by every node through the "dts" cache, scoped to the current account.
 */
public class NotifyCache {

	private static final NotifyCache INSTANCE = new NotifyCache();

	public static NotifyCache get() {
		return INSTANCE;
	}

	private DistributeSessionlessCache cache() {
		return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(Constant.DTS_REGION);
	}

	/**
	 * The account is read on every call rather than stored, so one instance serves every request
	 * context.
	 */
	private String scoped(String key) {
		RequestContext rc = RequestContext.get();
		return (rc == null ? "" : rc.getAccountId()) + "_notify_" + key;
	}

	public boolean contains(String key) {
		return cache().contains(scoped(key));
	}

	public void put(String key, String value) {
		cache().put(scoped(key), value);
	}

	public void remove(String key) {
		cache().remove(scoped(key));
	}
}
