package kd.bos.dts.retry;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.dts.init.DtsSnapConfigDao;
import kd.bos.dts.syncconfig.SyncConfigInfo;
import kd.bos.id.IDService;
import kd.bos.orm.datasync.DestinationTransRule;

/**
 * Ids whose sync failed, kept in t_dts_retry by the fid of their config until they are retried.
 */
public class RetryStroage {

	private static final RetryStroage INSTANCE = new RetryStroage();

	public static RetryStroage get() {
		return INSTANCE;
	}

	/**
	 * Keeps the ids for a retry, in a transaction of its own.
	 */
	public void store(DestinationTransRule rule, String entityNumber, List<Object> ids) {
		SyncConfigInfo config = DtsSnapConfigDao.instance.getConfigInfo(entityNumber, rule);
		if (config == null) {
			ExceptionLogger.log(RetryStroage.class, "no dts config for retry ids of " + entityNumber + " " + rule);
			return;
		}
		Timestamp now = new Timestamp(System.currentTimeMillis());
		try (TXHandle h = TX.requiresNew()) {
			for (Object id : ids) {
				DB.execute(DBRoute.basedata, "INSERT INTO t_dts_retry (fid, fconfigid, fentitynumber, fdataid, fcreatetime) VALUES (?, ?, ?, ?, ?)",
						new Object[] { IDService.get().genLongId(), config.getFid(), entityNumber, String.valueOf(id), now });
			}
		}
	}

	public void removeItem(long configId) {
		DB.execute(DBRoute.basedata, "DELETE FROM t_dts_retry WHERE fconfigid = ?", new Object[] { configId });
	}

	/**
	 * The fids of the configs with ids to retry.
	 */
	public List<Long> queryRetryList() {
		return DB.query(DBRoute.basedata, "SELECT DISTINCT fconfigid FROM t_dts_retry", new Object[0], rs -> {
			List<Long> ls = new ArrayList<>();
			while (rs.next()) {
				ls.add(rs.getLong(1));
			}
			return ls;
		});
	}

	/**
	 * The distinct ids of a config stored before the given row id.
	 */
	public List<Object> queryIds(long configId, long beforeId) {
		return DB.query(DBRoute.basedata, "SELECT DISTINCT fdataid FROM t_dts_retry WHERE fconfigid = ? AND fid < ?",
				new Object[] { configId, beforeId }, rs -> {
					List<Object> ls = new ArrayList<>();
					while (rs.next()) {
						ls.add(rs.getString(1));
					}
					return ls;
				});
	}

	/**
	 * Removes the ids of a config stored before the given row id.
	 */
	public void remove(long configId, long beforeId) {
		DB.execute(DBRoute.basedata, "DELETE FROM t_dts_retry WHERE fconfigid = ? AND fid < ?", new Object[] { configId, beforeId });
	}
}
