package kd.bos.dts.init.table;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Adds the parent table column to the table config entries and fills it with the entity's main
 * table.
 */
public class TableConfigEntryInitTable {

	public void initTable() {
		if (!DB.hasColumn(DBRoute.basedata, "t_dts_tableconfigentry", "fparenttable")) {
			DB.execute(DBRoute.basedata, "ALTER TABLE t_dts_tableconfigentry ADD fparenttable VARCHAR(100)", new Object[0]);
		}
		DB.execute(DBRoute.basedata,
				"UPDATE t_dts_tableconfigentry SET fparenttable = (SELECT m.ftablename FROM t_meta_entity m WHERE m.fnumber = t_dts_tableconfigentry.fentitynumber) WHERE fparenttable IS NULL",
				new Object[0]);
	}
}
