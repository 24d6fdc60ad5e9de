/*
 * Tests how the fulltext destination recovers from failures. Writes made while the embedded search
 * server is down, or while the index refuses writes, end up in t_dts_retry and are replayed when
 * the retry task runs; the destination check suspends a config and later resumes it; and the
 * consistence checker reports and repairs differences between table and index. Each test calls
 * applyConfig with its own entity and config id, so the tests share the running environment but
 * not tables, configs or indexes. Every stop or write block is undone in a finally block, so later
 * tests find the server answering.
 */
package kd.bos.dts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.elasticsearch.action.admin.indices.settings.put.UpdateSettingsRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.common.settings.Settings;
import org.junit.jupiter.api.Test;

import kd.bos.dts.check.consistence.Checker;
import kd.bos.dts.define.DestinationRuleConfig;
import kd.bos.dts.impl.fulltext.mapping.EsConfigMonitor;
import kd.bos.dts.service.DtsConfigMonitor;
import kd.bos.elasticsearch.api.ESStorage;
import kd.bos.elasticsearch.factory.ElasticSearchFactory;
import kd.bos.elasticsearch.request.ESColumn;
import kd.bos.elasticsearch.request.ESRow;
import kd.bos.launcher.EmbeddedSearchServer;
import kd.bos.orm.datasync.ColumnInfo;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.DestinationType;
import kd.bos.orm.datasync.UpdateDataSyncValue;

/**
 * Failed writes are retried, destinations checked, and source and destination kept consistent.
 */
class RetryAndCheckTest {

	@Test
	void failedWriteIsRetriedOnceTheServerAnswers() {
		applyConfig("rty_item", 5001, "(1, 'One')");
		DtsTestEnv.asAccount();
		// Initializes the quicksearch mapping monitor before the server is stopped below.
		EsConfigMonitor.get("quicksearch").init();
		EmbeddedSearchServer.stop();
		try {
			DtsTestEnv.sql("INSERT INTO t_rty_item VALUES (2, 'Two')");
			DtsTestEnv.asAccount();
			DtsMsgSender.send("dts", Constant.DATA_SYNC_QUEUE, insertMessage("rty_item", 2L, "Two"));
			// Polls until the failed write has left a retry row for config 5001; by then the
			// config has been switched to suspend.
			DtsTestEnv.waitFor(() -> DtsTestEnv.queryOne("SELECT fdataid FROM t_dts_retry WHERE fconfigid = 5001") != null);
			assertEquals("suspend", status(5001));
		} finally {
			DtsTestEnv.startSearchServer();
		}
		// With the server back, the destination check alone leaves the config suspended while its
		// retry row remains; only after the retry task replays row 2 and clears t_dts_retry does
		// the next check set it back to working.
		DtsConfigMonitor.get().runCheckDestinationTask();
		assertEquals("suspend", status(5001));
		DtsConfigMonitor.get().runCheckRetryServiceTask();
		DtsTestEnv.waitFor(() -> DtsTestEnv.docs(index("rty_item")).containsKey("2"));
		assertEquals(null, DtsTestEnv.queryOne("SELECT fdataid FROM t_dts_retry WHERE fconfigid = 5001"));
		DtsConfigMonitor.get().runCheckDestinationTask();
		assertEquals("working", status(5001));
	}

	@Test
	void writeTheServerRefusesIsRetried() throws IOException {
		applyConfig("blk_item", 5004, "(1, 'One')");
		// Here the server stays up but refuses writes to this index, so the retry row comes from a
		// refused write rather than from a lost connection.
		blockWrites(index("blk_item"), true);
		try {
			DtsTestEnv.sql("INSERT INTO t_blk_item VALUES (2, 'Two')");
			DtsTestEnv.asAccount();
			DtsMsgSender.send("dts", Constant.DATA_SYNC_QUEUE, insertMessage("blk_item", 2L, "Two"));
			DtsTestEnv.waitFor(() -> DtsTestEnv.queryOne("SELECT fdataid FROM t_dts_retry WHERE fconfigid = 5004") != null);
		} finally {
			blockWrites(index("blk_item"), false);
		}
		// Writes are allowed again, so the retry task can now store document 2.
		DtsConfigMonitor.get().runCheckRetryServiceTask();
		DtsTestEnv.waitFor(() -> DtsTestEnv.docs(index("blk_item")).containsKey("2"));
	}

	@Test
	void destinationThatStopsAnsweringIsSuspendedAndResumed() {
		applyConfig("dst_item", 5002, "(1, 'One')");
		// No message is sent: the destination check alone sets the config to suspend while the
		// server is down and back to working once it answers.
		EmbeddedSearchServer.stop();
		try {
			DtsConfigMonitor.get().runCheckDestinationTask();
			assertEquals("suspend", status(5002));
		} finally {
			DtsTestEnv.startSearchServer();
		}
		DtsConfigMonitor.get().runCheckDestinationTask();
		assertEquals("working", status(5002));
	}

	@Test
	void checkFindsAndRepairsDifferences() {
		// Four rows give the checker known counts; deleting documents 2 and 3 below leaves two
		// documents against four rows.
		applyConfig("chk_item", 5003, "(1, 'One'), (2, 'Two'), (3, 'Three'), (4, 'Four')");
		DestinationRuleConfig config = DestinationRuleConfig.get("chk_item", rule("chk_item"));
		DtsTestEnv.asAccount();
		// Status "1" means table and index agree; "0" below means differences were found, and "-1"
		// at the end is returned for an entity with no config.
		assertEquals("1", Checker.check(config).get("status"));

		ESStorage.create("quicksearch").deleteByPk(index("chk_item"), "t_data", Arrays.asList((Object) 2L, 3L));
		Map<String, String> result = Checker.check(config);
		assertEquals("0", result.get("status"));
		// The assert only requires that the message contains both 4 and 2, as four rows face two
		// documents.
		assertTrue(result.get("msg").contains("4") && result.get("msg").contains("2"), result.get("msg"));

		// Repair writes the missing rows back, so document 3 exists again.
		Checker.checkAndRepair(config);
		assertEquals("1", Checker.check(config).get("status"));
		assertNotNull(DtsTestEnv.docs(index("chk_item")).get("3"));

		// Document 99 has no row in the table; the repair below removes it, so repair works in
		// both directions.
		ESStorage.create("quicksearch").save(index("chk_item"), "t_data", Collections.singletonList(
				new ESRow(new ESColumn("id", 99L), Arrays.asList(new ESColumn("id", 99L), new ESColumn("fname", "Ghost")))));
		Checker.checkAndRepair(config);
		assertFalse(DtsTestEnv.docs(index("chk_item")).containsKey("99"));

		// An entity that was never registered gives status -1 rather than an exception.
		assertEquals("-1", Checker.check(DestinationRuleConfig.get("no_such_entity", rule("chk_item"))).get("status"));
	}

	/**
	 * Builds the table, the meta entity row and a config row in status 'prepare' from the entity
	 * name, with rows given as a SQL VALUES list; the config id must differ between tests because
	 * all configs share t_dts_datasyncconfig.
	 */
	private static void applyConfig(String entity, long fid, String rows) {
		DtsTestEnv.start();
		DtsTestEnv.sql("CREATE TABLE t_" + entity + " (fid BIGINT PRIMARY KEY, fname VARCHAR(50))",
				"INSERT INTO t_" + entity + " VALUES " + rows,
				"INSERT INTO t_meta_entity VALUES ('" + entity + "', 'Item', 't_" + entity + "', 'fid', 'bos', NULL, '0')",
				"INSERT INTO t_dts_datasyncconfig VALUES (" + fid + ", '" + entity + "', 'search', 'fulltext', 'quicksearch', '" + entity + "', 'fname', NULL, '1', 'prepare')");
		DtsConfigMonitor.get().runCompareTask();
		DtsTestEnv.waitConfigApplied(fid);
	}

	/**
	 * The server refuses each write to the index while the block is on, as when its disk is full.
	 */
	private static void blockWrites(String index, boolean block) throws IOException {
		// index.blocks.write is the search server's index setting that rejects writes to the index
		// while it is true.
		ElasticSearchFactory.getEsClient("quicksearch").indices().putSettings(
				new UpdateSettingsRequest(index).settings(Settings.builder().put("index.blocks.write", block)), RequestOptions.DEFAULT);
	}

	private static Object status(long fid) {
		return DtsTestEnv.queryOne("SELECT fstatus FROM t_dts_datasyncconfig WHERE fid = ?", fid);
	}

	/**
	 * Index name for an entity in the quicksearch region, e.g. rty_item gives
	 * local_quicksearch_rty_item.
	 */
	private static String index(String entity) {
		return "local_quicksearch_" + entity;
	}

	private static DestinationTransRule rule(String entity) {
		DestinationTransRule rule = new DestinationTransRule();
		rule.setType(DestinationType.fulltext);
		rule.setRegion("quicksearch");
		rule.setMappingrule(entity);
		rule.setBusinessType("search");
		return rule;
	}

	/**
	 * Builds the same message shape as DataSyncTest: optype, destination rule and a one-row
	 * UpdateDataSyncValue for columns fid and fname.
	 */
	private static Map<String, Object> insertMessage(String entity, long id, String name) {
		UpdateDataSyncValue value = new UpdateDataSyncValue();
		value.setEntityNumber(entity);
		value.setTableName("t_" + entity);
		value.setTableOids(Collections.singletonList((Object) id));
		value.setColumnsLs(Arrays.asList(new ColumnInfo("fid", 0), new ColumnInfo("fname", 1)));
		value.setRows(Collections.singletonList(new Object[] { id, name }));
		Map<String, Object> msg = new HashMap<>();
		msg.put("optype", "insert");
		msg.put("destination", rule(entity));
		msg.put("datasyncvalue", value);
		return msg;
	}
}
