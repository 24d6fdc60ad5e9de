/*
 * Sets the app-split, appid, biz-run and async-import properties, seeds meta rows and fi_item
 * table config rows without appid or parent table, and starts the environment so its upgrade runs
 * on them. fi_item's config 7001 is then applied, while gl_item gets a table config without appid
 * and a config 7002 left unprocessed. The tests check that fi's queues run under its own master,
 * that the meta task gives gl its appid, queues and master, and that every appid's queues stop and
 * start with the account switch.
 */
package kd.bos.dts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dts.config.DtsConfig;
import kd.bos.dts.service.DtsConfigMonitor;
import kd.bos.dts.service.DtsMQueueDefManager;
import kd.bos.dts.service.DtsService;
import kd.bos.instance.Instance;
import kd.bos.mq.support.QueueManager;

/**
 * With DTS run per business application, queues are split per appid and each appid elects its own
 * master.
 */
class BizRunTest {

	@BeforeAll
	static void start() {
		System.setProperty("instance.app.split", "true");
		System.setProperty("instance.appids", "bos,fi,gl");
		System.setProperty("dts.biz.run.enable", "true");
		// All four are set before DtsTestEnv.start so the started environment runs in biz-run
		// mode.
		System.setProperty("dts.init.import.async", "true");
		// a fresh database: the start upgrades the table config; fi_item's config comes afterwards
		DtsTestEnv.sql("INSERT INTO t_meta_entity VALUES ('fi_item', 'Item', 't_fi_item', 'fid', 'fi', NULL, '0')",
				"INSERT INTO t_meta_entity VALUES ('gl_item', 'Item', 't_gl_item', 'fid', 'gl', NULL, '0')",
				"INSERT INTO t_dts_tableconfig (fentitynumber, ftablename) VALUES ('fi_item', 't_fi_item')",
				"INSERT INTO t_dts_tableconfigentry (fentitynumber, ftablename) VALUES ('fi_item', 't_fi_item')");
		DtsTestEnv.start();
		DtsTestEnv.sql("CREATE TABLE t_fi_item (fid BIGINT PRIMARY KEY, fname VARCHAR(50))",
				"INSERT INTO t_fi_item VALUES (1, 'One'), (2, 'Two')",
				"INSERT INTO t_dts_datasyncconfig VALUES (7001, 'fi_item', 'search', 'fulltext', 'quicksearch', 'fi_item', 'fname', NULL, '1', 'prepare')");
		DtsConfigMonitor.get().runCompareTask();
		DtsTestEnv.waitConfigApplied(7001);
		// gl_item has no appid in its table config yet
		DtsTestEnv.sql("INSERT INTO t_dts_tableconfig (fentitynumber, ftablename) VALUES ('gl_item', 't_gl_item')",
				"INSERT INTO t_dts_datasyncconfig VALUES (7002, 'gl_item', 'search', 'fulltext', 'quicksearch', 'gl_item', 'fname', NULL, '1', 'prepare')");
	}

	/**
	 * Expected per-account queue names: each of the four bases with the split key appended, e.g.
	 * base + "-" + account + "-search-fi".
	 */
	private static Set<String> queues(String splitKey) {
		Set<String> names = new HashSet<>();
		for (String base : new String[] { Constant.DATA_SYNC_QUEUE, Constant.DATA_SYNC_WAITINIT_QUEUE, Constant.DTS_CONFIG_QUEUE, Constant.DTS_RETRY_QUEUE }) {
			names.add(base + splitKey);
		}
		return names;
	}

	@Test
	void eachAppidHasItsQueuesAndMaster() {
		// The seeded row had no appid; after start it reads fi, the app value of fi_item's meta
		// row.
		assertEquals("fi", DtsTestEnv.queryOne("SELECT fappid FROM t_dts_tableconfig WHERE fentitynumber = 'fi_item'"));
		assertEquals("t_fi_item", DtsTestEnv.queryOne("SELECT fparenttable FROM t_dts_tableconfigentry WHERE fentitynumber = 'fi_item'"));
		Set<String> fiQueues = queues("-" + DtsTestEnv.ACCOUNT + "-search-fi");
		assertEquals(fiQueues, DtsMQueueDefManager.getAppidDtsQueueNames("fi"));
		// containsAll, since the other appids' queues and the async-import queue run as well.
		assertTrue(QueueManager.getRunningQueueNames("dts").containsAll(fiQueues));
		// the initial import went through the async-import queue, which the public election runs
		assertEquals(2, DtsTestEnv.docs("local_quicksearch_fi_item").size());
		assertTrue(DtsService.isAppidMaster("fi"));
		assertEquals(Instance.getInstanceId(), DtsService.getMasterByAppId("fi"));
		// A single node wins the fi election and the public one, so it is also the overall master.
		assertTrue(DtsService.isMaster());
	}

	@Test
	void metaTaskFillsAMissingAppidAndDefinesItsQueues() {
		DtsTestEnv.asAccount();
		DtsConfig.get().runCheckDtsConfigMetaTask();
		assertEquals("gl", DtsTestEnv.queryOne("SELECT fappid FROM t_dts_tableconfig WHERE fentitynumber = 'gl_item'"));
		assertTrue(DtsMQueueDefManager.isinitializedQueue("search", "gl_item"));
		assertEquals(queues("-" + DtsTestEnv.ACCOUNT + "-search-gl"), DtsMQueueDefManager.getAppidDtsQueueNames("gl"));
		assertTrue(DtsService.isAppidMaster("gl"));
	}

	@Test
	void queuesOfEveryAppidRunAndFollowTheAccountSwitch() {
		DtsTestEnv.asAccount();
		// No method order is set, so this test runs the meta task itself instead of relying on the
		// previous test.
		DtsConfig.get().runCheckDtsConfigMetaTask();
		Set<String> all = queues("-" + DtsTestEnv.ACCOUNT + "-search-fi");
		all.addAll(queues("-" + DtsTestEnv.ACCOUNT + "-search-gl"));
		all.add(Constant.DTS_ASYNC_INIT_QUEUE);
		assertEquals(all, QueueManager.getRunningQueueNames("dts"));

		DtsTestEnv.power(false);
		// Only the async-import queue is not tied to the account, so it alone keeps running.
		assertEquals(Collections.singleton(Constant.DTS_ASYNC_INIT_QUEUE), QueueManager.getRunningQueueNames("dts"));
		DtsTestEnv.power(true);
		assertEquals(all, QueueManager.getRunningQueueNames("dts"));
		assertTrue(DtsMQueueDefManager.getDtsAppids().containsAll(Arrays.asList("fi", "gl")));
	}
}
