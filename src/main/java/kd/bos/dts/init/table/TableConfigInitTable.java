package kd.bos.dts.init.table;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Adds the appid column to the table config and fills it from the entities' metadata.
 */
public class TableConfigInitTable {

	public void initTable() {
		if (!DB.hasColumn(DBRoute.basedata, "t_dts_tableconfig", "fappid")) {
			DB.execute(DBRoute.basedata, "ALTER TABLE t_dts_tableconfig ADD fappid VARCHAR(50)", new Object[0]);
		}
		DB.execute(DBRoute.basedata,
				"UPDATE t_dts_tableconfig SET fappid = (SELECT m.fappid FROM t_meta_entity m WHERE m.fnumber = t_dts_tableconfig.fentitynumber) WHERE fappid IS NULL",
				new Object[0]);
	}
}
