/*
 * Turns on the async-import property before the environment starts, fills a 2500-row table, adds
 * an enabled search config and runs the compare task; once config 8001 is applied the quicksearch
 * index must hold every row and the import's batch latch must report finished.
 */
package kd.bos.dts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dts.latch.BatchLatchRedisImpl;
import kd.bos.dts.service.DtsConfigMonitor;

/**
 * With dts.init.import.async the initial import travels through the async-import queue.
 */
class AsyncImportTest {

	@Test
	void importArrivesThroughTheAsyncQueue() {
		System.setProperty("dts.init.import.async", "true");
		DtsTestEnv.start();
		StringBuilder rows = new StringBuilder();
		for (int i = 1; i <= 2500; i++) {
			// Builds "(1, 'n1'),(2, 'n2'),...,(2500, 'n2500')"; the comma is left out only before
			// the first tuple.
			rows.append(i == 1 ? "" : ",").append("(").append(i).append(", 'n").append(i).append("')");
		}
		DtsTestEnv.sql("CREATE TABLE t_async_item (fid BIGINT PRIMARY KEY, fname VARCHAR(50))",
				"INSERT INTO t_async_item VALUES " + rows,
				"INSERT INTO t_meta_entity VALUES ('async_item', 'Item', 't_async_item', 'fid', 'bos', NULL, '0')",
				"INSERT INTO t_dts_datasyncconfig VALUES (8001, 'async_item', 'search', 'fulltext', 'quicksearch', 'async_item', 'fname', NULL, '1', 'prepare')");
		DtsConfigMonitor.get().runCompareTask();
		DtsTestEnv.waitConfigApplied(8001);
		assertEquals(2500, DtsTestEnv.docs("local_quicksearch_async_item").size());
		assertEquals("n2500", DtsTestEnv.docs("local_quicksearch_async_item").get("2500").get("fname"));
		// The latch key joins the config values async_item, fulltext, quicksearch and async_item
		// with no separator.
		assertTrue(new BatchLatchRedisImpl("async_itemfulltextquicksearchasync_item").isFinish());
	}
}
