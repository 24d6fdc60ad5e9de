/*
 * Ordered tests on one started environment, each leaving elector and account state for the next:
 * the master must run the four account queues plus async-import, stopping the elector must stop
 * them all, and a restart brings them back on a fresh channel. Switching the account off leaves
 * only async-import running, a config change with a split business type adds its own data queue,
 * and a master elected later runs exactly the accounts switched on while no master was up.
 */
package kd.bos.dts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import kd.bos.dts.config.change.DtsConfigChangeNotifier;
import kd.bos.dts.service.DtsMQueueDefManager;
import kd.bos.dts.service.DtsService;
import kd.bos.elect.ElectFactory;
import kd.bos.instance.Instance;
import kd.bos.mq.rabbit.Channel;
import kd.bos.mq.rabbit.RabbitConsumer;
import kd.bos.mq.support.QueueManager;

/**
 * The master runs the consumers of the DTS queues, following elections, account switches and
 * config changes.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClusterRoleTest {

	/**
	 * Data queue of the account without any split suffix.
	 */
	private static final String DATA_QUEUE = Constant.DATA_SYNC_QUEUE + "-" + DtsTestEnv.ACCOUNT;

	@BeforeAll
	static void start() {
		DtsTestEnv.sql("INSERT INTO t_meta_entity VALUES ('role_item', 'Item', 't_role_item', 'fid', 'bos', NULL, '0')",
				"INSERT INTO t_dts_datasyncconfig VALUES (6001, 'role_item', 'search', 'fulltext', 'quicksearch', 'role_item', 'fname', NULL, '1', 'prepare')");
		DtsTestEnv.start();
	}

	private static Set<String> running() {
		return QueueManager.getRunningQueueNames("dts");
	}

	@Test
	@Order(1)
	void masterRunsTheConsumersAndLosingItStopsThem() {
		assertTrue(DtsService.isMaster());
		assertEquals(Instance.getInstanceId(), DtsService.getMasterByAppId("bos"));
		Set<String> expected = new HashSet<>();
		for (String base : new String[] { Constant.DATA_SYNC_QUEUE, Constant.DATA_SYNC_WAITINIT_QUEUE, Constant.DTS_CONFIG_QUEUE, Constant.DTS_RETRY_QUEUE }) {
			expected.add(base + "-" + DtsTestEnv.ACCOUNT);
		}
		expected.add(Constant.DTS_ASYNC_INIT_QUEUE);
		assertEquals(expected, running());

		// Kept so the channel after the restart can be compared with it.
		Channel channel = ((RabbitConsumer) QueueManager.getLazyInitConsumer("dts", DATA_QUEUE)).getChannel();
		ElectFactory.getElector("dts").stop();
		// Losing master stops every DTS consumer, async-import included.
		assertTrue(running().isEmpty());
		ElectFactory.getElector("dts").start();
		assertEquals(expected, running());
		Channel fresh = ((RabbitConsumer) QueueManager.getLazyInitConsumer("dts", DATA_QUEUE)).getChannel();
		// The restarted consumer must get a new channel, and that channel must be open.
		assertNotSame(channel, fresh);
		assertTrue(fresh.isOpen());
	}

	@Test
	@Order(2)
	void accountSwitchedOffAndOnStopsAndStartsItsConsumers() {
		DtsTestEnv.power(false);
		assertEquals(java.util.Collections.singleton(Constant.DTS_ASYNC_INIT_QUEUE), running());
		DtsTestEnv.power(true);
		assertTrue(running().contains(DATA_QUEUE));
		// The queue stays defined across the switch, not only running.
		assertTrue(DtsMQueueDefManager.getDtsQueueNames().contains(DATA_QUEUE));
	}

	@Test
	@Order(3)
	void configChangeSubscribesTheNewQueues() {
		// Split enabled for search2 before the notify, so the config gets a queue of its own.
		System.setProperty("dts.queue.split.search2.enable", "true");
		DtsTestEnv.sql("INSERT INTO t_meta_entity VALUES ('role_item2', 'Item', 't_role_item2', 'fid', 'bos', NULL, '0')",
				"INSERT INTO t_dts_datasyncconfig VALUES (6002, 'role_item2', 'search2', 'fulltext', 'quicksearch', 'role_item2', 'fname', NULL, '1', 'prepare')",
				"INSERT INTO t_dts_tableconfig (fentitynumber, ftablename) VALUES ('role_item2', 't_role_item2')");
		DtsConfigChangeNotifier.fireDtsConfigChangeNotify("search2", "role_item2", "bos");
		assertTrue(running().contains(Constant.DATA_SYNC_QUEUE + "-" + DtsTestEnv.ACCOUNT + "-search2"));
		// The unsplit data queue keeps running beside the new one.
		assertTrue(running().contains(DATA_QUEUE));
	}

	@Test
	@Order(4)
	void aNewMasterRunsTheAccountsSwitchedOnMeanwhile() {
		// Switched on while no master is up; the all-nodes listener keeps the queue sets, so the
		// new master starts the account.
		DtsTestEnv.power(false);
		ElectFactory.getElector("dts").stop();
		DtsTestEnv.power(true);
		ElectFactory.getElector("dts").start();
		assertTrue(running().contains(DATA_QUEUE));

		ElectFactory.getElector("dts").stop();
		// The reverse: switched off with no master, so the new master must not run the account's
		// queue.
		DtsTestEnv.power(false);
		ElectFactory.getElector("dts").start();
		assertFalse(running().contains(DATA_QUEUE));
		// Back on so the account ends switched on.
		DtsTestEnv.power(true);
	}
}
