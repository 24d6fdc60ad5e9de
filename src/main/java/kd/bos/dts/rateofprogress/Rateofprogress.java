package kd.bos.dts.rateofprogress;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dts.Constant;

/**
 * The rows an import has done, counted in the "dts" cache so that every node sees them.
 */
public class Rateofprogress {

	private static final String PREFIX = "dts.rateofprogress.";

	private String key;
	private DistributeSessionlessCache store;

	Rateofprogress(String key) {
		this.key = PREFIX + key;
		this.store = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(Constant.DTS_REGION);
	}

	public long add(int rows) {
		return store.incrBy(key, rows);
	}

	public long get() {
		String value = store.get(key);
		return value == null ? 0 : Long.parseLong(value);
	}

	public void clear() {
		store.remove(key);
	}
}
