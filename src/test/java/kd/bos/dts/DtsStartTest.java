/*
 * Starts the shared test environment the way the launcher does, then checks that the DTS tables
 * exist with their key columns, that the table config has fappid, and that this instance holds the
 * master role.
 */
package kd.bos.dts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dts.service.DtsService;
import kd.bos.instance.Instance;

class DtsStartTest {

	@Test
	void startsAsTheLauncherDoes() {
		DtsTestEnv.start();
		DtsTestEnv.asAccount();
		// A table passes when it has either an fid or an fkey column.
		for (String table : new String[] { "t_dts_snapconfig", "t_dts_oplog", "t_dts_retry", "t_dts_lock" }) {
			assertTrue(DB.hasColumn(DBRoute.basedata, table, "fid") || DB.hasColumn(DBRoute.basedata, table, "fkey"), table);
		}
		assertTrue(DB.hasColumn(DBRoute.basedata, "t_dts_tableconfig", "fappid"));
		assertTrue(DtsService.isMaster());
		assertEquals(Instance.getInstanceId(), DtsService.getMaster());
	}
}
