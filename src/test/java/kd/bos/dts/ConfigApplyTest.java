/*
 * Each test starts the environment, adds a source table, meta row and enabled config, and drives
 * the config through the compare task and the config queue. The first test applies an insert, then
 * an added field as an update, then a disable sent as a capture-side change, which must drop retry
 * rows, documents, monitor entries and snapshot. The second sends a repair message for a disabled
 * config with a changed source row and expects the destination rebuilt and the config enabled
 * again. The third points a region at an unreachable host and expects an error oplog row, the
 * config left in prepare and an ERROR status report.
 */
package kd.bos.dts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dts.impl.fulltext.mapping.EsConfigMonitor;
import kd.bos.dts.init.DtsSnapConfigDao;
import kd.bos.dts.oplog.Status;
import kd.bos.dts.service.DtsConfigMonitor;
import kd.bos.orm.datasync.ColumnInfo;
import kd.bos.orm.datasync.UpdateDataSyncValue;

/**
 * A sync config added, changed and disabled is found by the compare task and applied by the
 * config consumer.
 */
class ConfigApplyTest {

	/**
	 * Destination index of config 3001.
	 */
	private static final String INDEX = "local_quicksearch_cfg_item";

	@Test
	void configIsInsertedUpdatedAndDeleted() {
		DtsTestEnv.start();
		DtsTestEnv.sql("CREATE TABLE t_cfg_item (fid BIGINT PRIMARY KEY, fname VARCHAR(50), fprice INT)",
				"INSERT INTO t_cfg_item VALUES (1, 'Apple', 3), (2, 'Pear', 4), (3, 'Plum', 5)",
				"INSERT INTO t_meta_entity VALUES ('cfg_item', 'Item', 't_cfg_item', 'fid', 'bos', NULL, '0')",
				"INSERT INTO t_dts_datasyncconfig VALUES (3001, 'cfg_item', 'search', 'fulltext', 'quicksearch', 'cfg_item', 'fname', NULL, '1', 'prepare')");

		DtsConfigMonitor.get().runCompareTask();
		DtsTestEnv.waitConfigApplied(3001);
		assertEquals("Pear", DtsTestEnv.docs(INDEX).get("2").get("fname"));
		assertEquals(3, DtsTestEnv.docs(INDEX).size());
		EsConfigMonitor monitor = EsConfigMonitor.get("quicksearch");
		// Reloaded before the lookup, so the map reflects the applied config.
		monitor.init();
		assertTrue(monitor.getEntityNames("t_cfg_item").contains("cfg_item"));
		// another region of the account loads its own map on its first lookup
		assertFalse(EsConfigMonitor.get("otherregion").containsTable("t_cfg_item"));
		// ORDER BY fid DESC LIMIT 1 picks the newest oplog row of the config.
		assertEquals(Status.end_sync_task, DtsTestEnv.queryOne("SELECT fstatus FROM t_dts_oplog WHERE fconfigid = 3001 ORDER BY fid DESC LIMIT 1"));

		// a field added is applied as an update
		DtsTestEnv.sql("UPDATE t_dts_datasyncconfig SET fentityfields = 'fname,fprice' WHERE fid = 3001");
		DtsConfigMonitor.get().runCompareTask();
		DtsTestEnv.waitConfigApplied(3001);
		// 5 is the fprice of row 3, present only since the update added the field.
		assertEquals(5, DtsTestEnv.docs(INDEX).get("3").get("fprice"));

		// disabled, as the capture side tells it: retry rows, documents, monitor rows and snapshot go
		DtsTestEnv.sql("INSERT INTO t_dts_retry VALUES (1, 3001, 'cfg_item', '1', CURRENT_TIMESTAMP)",
				"UPDATE t_dts_datasyncconfig SET fenable = '0' WHERE fid = 3001");
		// Mirrors a capture-side change of data_sync_config: row 3001 with fenable set to 0.
		UpdateDataSyncValue disable = new UpdateDataSyncValue();
		disable.setEntityNumber("data_sync_config");
		disable.setTableName("t_dts_datasyncconfig");
		disable.setColumnsLs(Collections.singletonList(new ColumnInfo("fenable", 0)));
		disable.setRows(Collections.singletonList(new Object[] { "0" }));
		disable.setTableOids(Collections.singletonList((Object) 3001L));
		DtsMsgSender.send("dts", Constant.DTS_CONFIG_QUEUE, Collections.singletonMap("datasyncvalue", disable));
		// Checked with no wait, so the retry rows are gone once send returns; the snapshot removal
		// below is awaited.
		assertNull(DtsTestEnv.queryOne("SELECT fid FROM t_dts_retry WHERE fconfigid = 3001"));
		DtsTestEnv.waitFor(() -> DtsTestEnv.queryOne("SELECT fid FROM t_dts_snapconfig WHERE fid = 3001") == null);
		assertTrue(DtsTestEnv.docs(INDEX).isEmpty());
		// Reloaded so the removed entity shows.
		monitor.init();
		assertFalse(monitor.getEntityNames("t_cfg_item").contains("cfg_item"));
	}

	@Test
	void repairRebuildsTheDestination() {
		DtsTestEnv.start();
		DtsTestEnv.sql("CREATE TABLE t_rep_item (fid BIGINT PRIMARY KEY, fname VARCHAR(50))",
				"INSERT INTO t_rep_item VALUES (1, 'One'), (2, 'Two')",
				"INSERT INTO t_meta_entity VALUES ('rep_item', 'Item', 't_rep_item', 'fid', 'bos', NULL, '0')",
				"INSERT INTO t_dts_datasyncconfig VALUES (3003, 'rep_item', 'search', 'fulltext', 'quicksearch', 'rep_item', 'fname', NULL, '1', 'prepare')");
		DtsConfigMonitor.get().runCompareTask();
		DtsTestEnv.waitConfigApplied(3003);
		// The source row changes after the apply and the config is disabled, so only the repair
		// can bring "Changed" over and enable it again.
		DtsTestEnv.sql("UPDATE t_rep_item SET fname = 'Changed' WHERE fid = 2", "UPDATE t_dts_datasyncconfig SET fenable = '0' WHERE fid = 3003");

		Map<String, Object> msg = new HashMap<>();
		// The first changed-config entry for rep_item, with the other filters null.
		msg.put(DtsConfigMonitor.DTS_CONFIG_CHANGE_KEY, DtsSnapConfigDao.instance.getDtsConfigChanged("rep_item", null, null, null).get(0));
		msg.put("repair", "true");
		DtsMsgSender.send("dts", Constant.DTS_CONFIG_QUEUE, msg);
		// getOrDefault covers document 2 not being there yet while the rebuild runs.
		DtsTestEnv.waitFor(() -> "Changed".equals(DtsTestEnv.docs("local_quicksearch_rep_item").getOrDefault("2", Collections.emptyMap()).get("fname")));
		assertEquals("1", DtsTestEnv.queryOne("SELECT fenable FROM t_dts_datasyncconfig WHERE fid = 3003"));
	}

	@Test
	void unavailableDestinationIsNotSent() {
		DtsTestEnv.start();
		System.setProperty("fulltext.deadregion.host", "127.0.0.1:1");
		DtsTestEnv.sql("CREATE TABLE t_dead_item (fid BIGINT PRIMARY KEY, fname VARCHAR(50))",
				"INSERT INTO t_meta_entity VALUES ('dead_item', 'Dead', 't_dead_item', 'fid', 'bos', NULL, '0')",
				"INSERT INTO t_dts_datasyncconfig VALUES (3002, 'dead_item', 'search', 'fulltext', 'deadregion', 'dead_item', 'fname', NULL, '1', 'prepare')");

		DtsConfigMonitor.get().runCompareTask();
		assertEquals("error", DtsTestEnv.queryOne("SELECT fstatus FROM t_dts_oplog WHERE fconfigid = 3002"));
		// Status stays prepare, as nothing was sent for the config.
		assertEquals("prepare", DtsTestEnv.queryOne("SELECT fstatus FROM t_dts_datasyncconfig WHERE fid = 3002"));
		// The ERROR row comes from the status reporter, whose config column holds the show name
		// starting "dead_item->".
		DtsTestEnv.waitFor(() -> DtsTestEnv.docs("local_dts_log").values().stream()
				.anyMatch(d -> "ERROR".equals(d.get("status")) && String.valueOf(d.get("config")).startsWith("dead_item->")));
	}
}
