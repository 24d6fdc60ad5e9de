/*
 * Writes one t_dts_oplog row per call through the shared instance from get(): recordTask stores a
 * status with a caller's task id, error stores the status "error" with a message.
 */
package kd.bos.dts.oplog;

import java.sql.Timestamp;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dts.syncconfig.SyncConfigCompareInfo;
import kd.bos.dts.syncconfig.SyncConfigInfo;
import kd.bos.id.IDService;

/**
 * The operation log of config changes, kept in t_dts_oplog. Each entry is written in its own
 * transaction, so it stays even when the change fails.
 */
public class Oplog {

	private static final String INSERT_SQL = "INSERT INTO t_dts_oplog (fid, fconfigid, fentitynumber, ftaskid, fstatus, fmessage, fcreatetime) VALUES (?, ?, ?, ?, ?, ?, ?)";

	/**
	 * Longer messages are cut to their first 4000 characters before the insert.
	 */
	private static final int MAX_MESSAGE = 4000;

	private static final Oplog INSTANCE = new Oplog();

	public static Oplog get() {
		return INSTANCE;
	}

	public void recordTask(SyncConfigInfo config, String status, String taskId) {
		write(config, taskId, status, null);
	}

	public void error(SyncConfigInfo config, String message) {
		// Only a SyncConfigCompareInfo carries an inner id; any other config is logged with a null
		// task id.
		String taskId = config instanceof SyncConfigCompareInfo ? ((SyncConfigCompareInfo) config).getInnerId() : null;
		write(config, taskId, "error", message);
	}

	private void write(SyncConfigInfo config, String taskId, String status, String message) {
		if (message != null && message.length() > MAX_MESSAGE) {
			message = message.substring(0, MAX_MESSAGE);
		}
		try (TXHandle h = TX.requiresNew()) {
			// Values follow INSERT_SQL's column order; config must be non-null, as its fid and
			// entity number are read here.
			DB.execute(DBRoute.basedata, INSERT_SQL, new Object[] { IDService.get().genLongId(), config.getFid(),
					config.getEntitynumber(), taskId, status, message, new Timestamp(System.currentTimeMillis()) });
		}
	}
}
