/*
 * Checks the ESAccess read, count, paging, scroll and delete calls against an index filled once
 * with 25 documents, the monitor task that removes old oplog rows and old monitor log documents,
 * and three helpers: the Hessian round trip, mapping-rule parsing and the per-account caching of
 * statement parsers. Only accessReadsCountsAndDeletes uses the filled index, and it drops that
 * index at its end, so its steps rely on the counts left by the steps before.
 */
package kd.bos.dts;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.index.query.QueryBuilders;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dts.impl.fulltext.access.ESAccess;
import kd.bos.dts.ksql.DtsStmtFactory;
import kd.bos.dts.log.StoreageHelper;
import kd.bos.dts.rateofprogress.HessianSerializer;
import kd.bos.dts.service.DtsConfigMonitor;
import kd.bos.elasticsearch.api.ESStorage;
import kd.bos.elasticsearch.request.ESColumn;
import kd.bos.elasticsearch.request.ESRow;
import kd.bos.exception.KDException;
import kd.bos.launcher.EmbeddedSearchServer;
import kd.bos.ksql.dom.stmt.SqlDeleteStmt;
import kd.bos.ksql.dom.stmt.SqlUpdateStmt;
import kd.bos.orm.datasync.DestinationTransRule;

/**
 * The search-server access, the log clean-up and the module's public helpers.
 */
class SearchAccessTest {

	private static final String INDEX = "local_quicksearch_access";

	/**
	 * Fields requested from each query; every result row also comes back with its _id.
	 */
	private static final String[] FIELDS = { "name", "n" };

	/**
	 * Documents 1 to 25 get name docN and n = N, so counts are known in advance: n in [1 TO 5]
	 * matches 5, and term n = 7 finds doc7.
	 */
	@BeforeAll
	static void fill() {
		DtsTestEnv.start();
		List<ESRow> rows = new ArrayList<>();
		for (int i = 1; i <= 25; i++) {
			rows.add(new ESRow(new ESColumn("id", i), Arrays.asList(new ESColumn("name", "doc" + i), new ESColumn("n", i))));
		}
		ESStorage.create("quicksearch").save(INDEX, "t_data", rows);
	}

	@Test
	void accessReadsCountsAndDeletes() {
		ESAccess access = ESAccess.get("quicksearch");
		assertTrue(access.check());
		assertEquals("127.0.0.1:" + System.getProperty("dts.es.port"), access.getAddressStr());
		// An empty query string counts every document, 25.
		assertEquals(25, access.queryCount(INDEX, "t_data", ""));
		assertEquals(5, access.queryCount(INDEX, "t_data", "n:[1 TO 5]"));
		assertEquals(10, access.query(INDEX, "t_data", FIELDS, 0, 10).size());
		List<Map<String, String>> one = access.query(INDEX, "t_data", FIELDS, QueryBuilders.termQuery("n", 7), 0, 10);
		assertEquals("doc7", one.get(0).get("name"));

		// Each page's last _id becomes the next after value, and the loop stops at the first page
		// shorter than 10; with 25 documents the pages are 10, 10 and 5, and 25 distinct ids show
		// that no document was missed.
		Set<String> seen = new HashSet<>();
		Object after = null;
		List<Map<String, String>> page;
		do {
			page = access.querySearchAfter(INDEX, "t_data", FIELDS, null, after, 10);
			page.forEach(r -> seen.add(r.get("_id")));
			after = page.isEmpty() ? null : page.get(page.size() - 1).get("_id");
		} while (page.size() == 10);
		assertEquals(25, seen.size());

		List<Integer> batches = new ArrayList<>();
		// The scroll hands each batch to the callback in order, so 25 documents in batches of 10
		// give 10, 10, 5.
		access.querySearchScroll(INDEX, "t_data", FIELDS, null, 10, rows -> batches.add(rows.size()));
		assertEquals(Arrays.asList(10, 10, 5), batches);
		// a page that cannot be fetched is an error, not the last page fed again
		List<Integer> fed = new ArrayList<>();
		try {
			// The callback stops the server after the first batch, so fetching the next batch must
			// throw; fed must stay at one entry, which shows the first batch is not handed over a
			// second time.
			assertThrows(KDException.class, () -> access.querySearchScroll(INDEX, "t_data", FIELDS, null, 10, rows -> {
				fed.add(rows.size());
				assertEquals(1, fed.size(), "page fed again");
				EmbeddedSearchServer.stop();
			}));
		} finally {
			DtsTestEnv.startSearchServer();
		}

		access.setMaxWindow(INDEX, 50000);
		// Deleting n <= 5 removes 5 documents and leaves 20; a null query below counts all
		// documents, as the empty string does.
		assertEquals(5, access.deleteByQuery(INDEX, "t_data", QueryBuilders.rangeQuery("n").lte(5)));
		assertEquals(20, access.queryCount(INDEX, "t_data", null));
		assertTrue(access.deleteIndex(INDEX));
		// the lenient options make a missing index no failure
		assertDoesNotThrow(() -> access.deleteIndex("local_quicksearch_never_made"));
	}

	@Test
	void logCleanUpDropsOldEntriesOnly() throws Exception {
		// Ten days ago in milliseconds (10 × 24 × 3600 × 1000); the other entries use the current
		// time.
		long old = System.currentTimeMillis() - 10L * 24 * 3600 * 1000;
		DtsTestEnv.sql("INSERT INTO t_dts_oplog (fid, fconfigid, fstatus, fcreatetime) VALUES (1, 1, 'old', '" + new Timestamp(old) + "')",
				"INSERT INTO t_dts_oplog (fid, fconfigid, fstatus, fcreatetime) VALUES (2, 1, 'new', CURRENT_TIMESTAMP)");
		// Two monitor log documents stamped old and now, matching the two oplog rows above.
		ESStorage.create("dts").save(StoreageHelper.indexName, StoreageHelper.indexType, Arrays.asList(
				new ESRow(new ESColumn("id", "old"), Collections.singletonList(new ESColumn("dts_timestap", old))),
				new ESRow(new ESColumn("id", "new"), Collections.singletonList(new ESColumn("dts_timestap", System.currentTimeMillis())))));

		// The task is looked up by name and called by reflection with access checks lifted, so it
		// runs at once and not on its schedule.
		Method task = DtsConfigMonitor.class.getDeclaredMethod("runDeleteDtsMonitorLogTask");
		task.setAccessible(true);
		task.invoke(DtsConfigMonitor.get());

		assertEquals(null, DtsTestEnv.queryOne("SELECT fstatus FROM t_dts_oplog WHERE fid = 1"));
		assertEquals("new", DtsTestEnv.queryOne("SELECT fstatus FROM t_dts_oplog WHERE fid = 2"));
		// The index side is polled, while the oplog rows above are checked right after the call.
		DtsTestEnv.waitFor(() -> !DtsTestEnv.docs(StoreageHelper.indexName).containsKey("old"));
		assertTrue(DtsTestEnv.docs(StoreageHelper.indexName).containsKey("new"));
	}

	@Test
	void helpers() {
		DestinationTransRule rule = new DestinationTransRule();
		rule.setRegion("quicksearch");
		Map<String, Object> map = new HashMap<>();
		map.put("destination", rule);
		map.put("ids", Arrays.asList(1L, 2L));
		// Serializes and deserializes a map holding a destination rule and a list, then compares
		// the two maps by their toString text.
		assertEquals(map.toString(), HessianSerializer.deserialize(HessianSerializer.serialize(map)).toString());

		Map<String, String> fields = new HashMap<>();
		fields.put("f1", "a");
		fields.put("f2", "b");
		// "rule#f1=a;f2=b" gives {rule={f1=a, f2=b}}, a name without '#' gives an empty field map,
		// and a field without '=' or a second '#' throws KDException.
		assertEquals(Collections.singletonMap("rule", fields), DtsUtils.parseMappingRule("rule#f1=a;f2=b"));
		assertEquals(Collections.singletonMap("rule", Collections.emptyMap()), DtsUtils.parseMappingRule("rule"));
		assertThrows(KDException.class, () -> DtsUtils.parseMappingRule("rule#f1"));
		assertThrows(KDException.class, () -> DtsUtils.parseMappingRule("rule#f1=a#x"));

		DtsTestEnv.asAccount();
		// Two separate update statements get the same parser instance for the same account.
		assertSame(DtsStmtFactory.getDtsStmtParse(new SqlUpdateStmt()), DtsStmtFactory.getDtsStmtParse(new SqlUpdateStmt()));
		Object delete = DtsStmtFactory.getDtsStmtParse(new SqlDeleteStmt());
		// After the account changes, a delete statement gets a different parser instance of the
		// same class, so the cache is kept per account.
		kd.bos.context.RequestContext.get().setAccountId("other");
		Object otherDelete = DtsStmtFactory.getDtsStmtParse(new SqlDeleteStmt());
		assertFalse(delete == otherDelete);
		assertSame(delete.getClass(), otherDelete.getClass());
	}
}
