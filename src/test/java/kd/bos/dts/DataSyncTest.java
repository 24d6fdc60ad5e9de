/*
 * Sends insert, update, delete and SQL-statement changes for one entity through the data-sync
 * queue, then polls the embedded search index until each change shows up there. The one-time setup
 * creates the source table, registers the entity and a fulltext sync config, runs the config
 * compare and waits until that config is working, so every test sends to a live config. Each test
 * builds its message with message(), which pairs an optype with a destination rule and a
 * DataSyncValue, and sends it through send() under the test account's context. The tests share one
 * index and use different row ids (5 to 8), so their documents do not collide.
 */
package kd.bos.dts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dts.consume.impl.ConsumeExecutor;
import kd.bos.dts.exception.DtsErrorCode;
import kd.bos.dts.ksql.DataSqlSyncValue;
import kd.bos.dts.service.DtsConfigMonitor;
import kd.bos.exception.KDException;
import kd.bos.ksql.dom.stmt.SqlDeleteStmt;
import kd.bos.ksql.dom.stmt.SqlStmt;
import kd.bos.ksql.dom.stmt.SqlUpdateStmt;
import kd.bos.orm.datasync.ColumnInfo;
import kd.bos.orm.datasync.DataSyncValue;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.DestinationType;
import kd.bos.orm.datasync.UpdateDataSyncValue;

/**
 * Business-data changes travel through the data queues to the search server.
 */
class DataSyncTest {

	/**
	 * Index that the sync_item config writes to; name() and the delete checks read documents from
	 * it by id.
	 */
	private static final String INDEX = "local_quicksearch_sync_item";

	/**
	 * Runs once for the class: the compare task must run after the config row exists so that it
	 * picks up the 'prepare' config, and waitConfigApplied blocks until the config is working and
	 * its config messages are handled.
	 */
	@BeforeAll
	static void applyConfig() {
		DtsTestEnv.start();
		// Row 1 gives the config existing data; the last statement adds sync config 4001 in status
		// 'prepare', whose business type, type, region and mapping rule match the rule built in
		// message().
		DtsTestEnv.sql("CREATE TABLE t_sync_item (fid BIGINT PRIMARY KEY, fname VARCHAR(50))",
				"INSERT INTO t_sync_item VALUES (1, 'Apple')",
				"INSERT INTO t_meta_entity VALUES ('sync_item', 'Item', 't_sync_item', 'fid', 'bos', NULL, '0')",
				"INSERT INTO t_dts_datasyncconfig VALUES (4001, 'sync_item', 'search', 'fulltext', 'quicksearch', 'sync_item', 'fname', NULL, '1', 'prepare')");
		DtsConfigMonitor.get().runCompareTask();
		DtsTestEnv.waitConfigApplied(4001);
	}

	@Test
	void insertUpdateDeleteReachTheSearchServer() {
		// Each step waits for its own result before the next is sent, so the update is checked
		// against a document that already exists and the delete cannot overtake it.
		send("insert", row(5L, "Fig"));
		DtsTestEnv.waitFor(() -> "Fig".equals(name("5")));
		send("update", row(5L, "Figs"));
		DtsTestEnv.waitFor(() -> "Figs".equals(name("5")));
		// A delete carries only the key list from keys(), with no columns or rows.
		send("delete", keys(5L));
		DtsTestEnv.waitFor(() -> !DtsTestEnv.docs(INDEX).containsKey("5"));
	}

	@Test
	void changeInsideTheInitWindowIsReadFromTheSource() {
		// The table holds 'FromSource' for id 6 while the message carries 'FromMessage'; the test
		// passes only when the document takes the table's value.
		DtsTestEnv.sql("INSERT INTO t_sync_item VALUES (6, 'FromSource')");
		// Reads the 'begin' mark kept in the shared 'dts' cache for this account and config; a gid
		// one above it (begin 100 gives gid 101) puts the message inside that window.
		String begin = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("dts")
				.get(DtsTestEnv.ACCOUNT + "_caution_sync_itemfulltextquicksearchsync_item", "begin");
		UpdateDataSyncValue value = row(6L, "FromMessage");
		value.setGid(Long.parseLong(begin) + 1);
		send("insert", value);
		DtsTestEnv.waitFor(() -> "FromSource".equals(name("6")));
	}

	@Test
	void sqlChangesResyncOrRemoveTheirKeys() {
		// The statement objects sent below carry no columns or values, so 'Seven' can reach the
		// index only by reading row 7 from the table.
		DtsTestEnv.sql("INSERT INTO t_sync_item VALUES (7, 'Seven')");
		send("update", sqlValue(new SqlUpdateStmt(), 7L));
		DtsTestEnv.waitFor(() -> "Seven".equals(name("7")));
		send("delete", sqlValue(new SqlDeleteStmt(), 7L));
		DtsTestEnv.waitFor(() -> !DtsTestEnv.docs(INDEX).containsKey("7"));

		// An anonymous SqlStmt subclass is neither an update nor a delete statement; consume is
		// called directly on this thread so that its KDException reaches the test, with error code
		// unsupport.
		Map<String, Object> msg = message("update", sqlValue(new SqlStmt() {
			private static final long serialVersionUID = 1L;
		}, 7L));
		KDException e = assertThrows(KDException.class, () -> ConsumeExecutor.consume(msg));
		assertSame(DtsErrorCode.unsupport, e.getErrorCode());
	}

	@Test
	void messageInATransactionArrivesAfterCommit() {
		DtsTestEnv.asAccount();
		// The message is sent inside the open transaction; after parking 1.5 s (1500000000 ns) the
		// document must still be missing, and it appears only once the try block closes the
		// handle.
		try (TXHandle h = TX.required()) {
			DtsMsgSender.sendWithTranscation("dts", Constant.DATA_SYNC_QUEUE, message("insert", row(8L, "Late")), "route");
			LockSupport.parkNanos(1500000000L);
			assertFalse(DtsTestEnv.docs(INDEX).containsKey("8"));
		}
		DtsTestEnv.waitFor(() -> "Late".equals(name("8")));
	}

	/**
	 * Returns the fname of the document with this id, or null when there is none, so the waitFor
	 * lambdas can compare with equals and need no null check.
	 */
	private static Object name(String id) {
		Map<String, Object> doc = DtsTestEnv.docs(INDEX).get(id);
		return doc == null ? null : doc.get("fname");
	}

	/**
	 * Binds the test account's context to the calling thread before sending.
	 */
	private static void send(String type, DataSyncValue value) {
		DtsTestEnv.asAccount();
		DtsMsgSender.send("dts", Constant.DATA_SYNC_QUEUE, message(type, value));
	}

	private static Map<String, Object> message(String type, DataSyncValue value) {
		DestinationTransRule rule = new DestinationTransRule();
		rule.setType(DestinationType.fulltext);
		rule.setRegion("quicksearch");
		rule.setMappingrule("sync_item");
		rule.setBusinessType("search");
		Map<String, Object> msg = new HashMap<>();
		msg.put("optype", type);
		msg.put("destination", rule);
		msg.put("datasyncvalue", value);
		return msg;
	}

	/**
	 * Column fid at position 0 and fname at position 1 describe the single row {id, name}; fill()
	 * sets the entity, table and key.
	 */
	private static UpdateDataSyncValue row(long id, String name) {
		UpdateDataSyncValue value = new UpdateDataSyncValue();
		fill(value, id);
		value.setColumnsLs(Arrays.asList(new ColumnInfo("fid", 0), new ColumnInfo("fname", 1)));
		List<Object[]> rows = new ArrayList<>();
		rows.add(new Object[] { id, name });
		value.setRows(rows);
		return value;
	}

	private static DataSyncValue keys(long id) {
		DataSyncValue value = new DataSyncValue();
		fill(value, id);
		return value;
	}

	private static DataSqlSyncValue sqlValue(SqlStmt stmt, long id) {
		DataSqlSyncValue value = new DataSqlSyncValue();
		fill(value, id);
		value.setStmt(stmt);
		return value;
	}

	/**
	 * The key list is a one-element ArrayList, so it can be changed after it is set.
	 */
	private static void fill(DataSyncValue value, long id) {
		value.setEntityNumber("sync_item");
		value.setTableName("t_sync_item");
		value.setTableOids(new ArrayList<>(Collections.singletonList(id)));
	}
}
