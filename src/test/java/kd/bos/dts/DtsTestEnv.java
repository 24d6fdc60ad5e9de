package kd.bos.dts;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.elasticsearch.ElasticsearchStatusException;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dts.oplog.Status;
import kd.bos.dts.service.DtsInitService;
import kd.bos.dts.service.DtsService;
import kd.bos.elasticsearch.factory.ElasticSearchFactory;
import kd.bos.launcher.EmbeddedSearchServer;
import kd.bos.orm.datasync.DtsAccountPower;

/**
 * One embedded search server and one start of the DTS services per test JVM, on in-memory
 * account databases.
 */
public class DtsTestEnv {

	public static final String ACCOUNT = "t100";

	private static boolean started;

	private static Path home;

	public static void startSearchServer() {
		EmbeddedSearchServer.start(home, Integer.getInteger("dts.es.port"));
	}

	public static synchronized void start() {
		if (started) {
			return;
		}
		try (ServerSocket s = new ServerSocket(0)) {
			System.setProperty("dts.es.port", String.valueOf(s.getLocalPort()));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		System.setProperty("dts.accounts", ACCOUNT + ":tenant1");
		System.setProperty("dts.consistence.check.begin", "-1");
		try {
			home = Files.createTempDirectory("dts-es");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		startSearchServer();
		new DtsInitService().start();
		new DtsService().start();
		started = true;
	}

	/**
	 * Runs statements on the test account's database.
	 */
	public static void sql(String... statements) {
		asAccount();
		for (String sql : statements) {
			DB.execute(DBRoute.basedata, sql, new Object[0]);
		}
	}

	public static Object queryOne(String sql, Object... params) {
		asAccount();
		return DB.query(DBRoute.basedata, sql, params, rs -> rs.next() ? rs.getObject(1) : null);
	}

	/**
	 * Waits up to 60 s for the condition.
	 */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			LockSupport.parkNanos(200000000L);
		}
	}

	/**
	 * Waits until the config is working and every config message sent for it has been handled:
	 * the scheduled compare may send one beside the test's own.
	 */
	public static void waitConfigApplied(long fid) {
		waitFor(() -> "working".equals(queryOne("SELECT fstatus FROM t_dts_datasyncconfig WHERE fid = ?", fid)));
		// a compare that read the config before it was applied records its message before it returns
		waitFor(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(e -> e.getKey() != Thread.currentThread()
				&& Arrays.stream(e.getValue()).anyMatch(f -> "queryAndSend".equals(f.getMethodName()))));
		waitFor(() -> Long.valueOf(0).equals(queryOne("SELECT COUNT(*) FROM t_dts_oplog s WHERE s.fconfigid = ? AND s.fstatus = ?"
				+ " AND NOT EXISTS (SELECT 1 FROM t_dts_oplog e WHERE e.ftaskid = s.ftaskid AND e.fstatus IN (?, ?, ?, 'error'))",
				fid, Status.submit_sync_task, Status.end_sync_task, Status.end_delete_sync_task, Status.begin_have_finish_sync_task)));
	}

	/**
	 * The documents of an index keyed by id; empty when the index is missing.
	 */
	public static Map<String, Map<String, Object>> docs(String index) {
		Map<String, Map<String, Object>> docs = new HashMap<>();
		try {
			RestHighLevelClient client = ElasticSearchFactory.getEsClient("quicksearch");
			for (SearchHit hit : client.search(new SearchRequest(index).source(new SearchSourceBuilder().size(10000)), RequestOptions.DEFAULT).getHits()) {
				docs.put(hit.getId(), hit.getSourceAsMap());
			}
		} catch (ElasticsearchStatusException e) {
			// a missing index has no documents
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return docs;
	}

	/**
	 * Switches the test account's DTS on or off, as the platform tells the module.
	 */
	public static void power(boolean enable) {
		System.setProperty("dts.account." + ACCOUNT + ".enable", String.valueOf(enable));
		DtsAccountPower.setAccountDtsPower(new Account(ACCOUNT, "tenant1"));
	}

	/**
	 * Binds the test account's context to the current thread.
	 */
	public static RequestContext asAccount() {
		RequestContext rc = RequestContext.create();
		rc.setAccountId(ACCOUNT);
		rc.setTenantId("tenant1");
		return rc;
	}
}
