/*
 * Runs four CREATE TABLE IF NOT EXISTS statements in order on the basedata route, so repeated runs
 * leave existing tables and their columns unchanged. The tables hold the config snapshot read by
 * DtsSnapConfigDao, the oplog it trims, the retry rows, and the key rows LockFactory locks.
 */
package kd.bos.dts.init.table;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Creates the DTS tables of the current account when absent.
 */
public class TableInitialize {

	private static final String[] TABLES = {
			"CREATE TABLE IF NOT EXISTS t_dts_snapconfig (fid BIGINT NOT NULL PRIMARY KEY, fentitynumber VARCHAR(100), fbusinesstype VARCHAR(50), fdestinationtype VARCHAR(50), fregion VARCHAR(100), fmappingrule VARCHAR(1000), fentityfields VARCHAR(4000), fdynentityfields VARCHAR(4000), fmodifytime TIMESTAMP)",
			"CREATE TABLE IF NOT EXISTS t_dts_oplog (fid BIGINT NOT NULL PRIMARY KEY, fconfigid BIGINT, fentitynumber VARCHAR(100), ftaskid VARCHAR(50), fstatus VARCHAR(500), fmessage VARCHAR(4000), fcreatetime TIMESTAMP)",
			"CREATE TABLE IF NOT EXISTS t_dts_retry (fid BIGINT NOT NULL PRIMARY KEY, fconfigid BIGINT, fentitynumber VARCHAR(100), fdataid VARCHAR(100), fcreatetime TIMESTAMP)",
			"CREATE TABLE IF NOT EXISTS t_dts_lock (fkey VARCHAR(500) NOT NULL PRIMARY KEY)" };

	public static void initTable() {
		for (String sql : TABLES) {
			DB.execute(DBRoute.basedata, sql, new Object[0]);
		}
	}
}
