package kd.bos.dts;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

import kd.bos.context.RequestContext;
import kd.bos.dts.service.DtsInitService;
import kd.bos.dts.service.DtsService;
import kd.bos.launcher.EmbeddedSearchServer;

/**
 * One embedded search server and one start of the DTS services per test JVM, on in-memory
 * account databases.
 */
public class DtsTestEnv {

	public static final String ACCOUNT = "t100";

	private static boolean started;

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
			EmbeddedSearchServer.start(Files.createTempDirectory("dts-es"), Integer.getInteger("dts.es.port"));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		new DtsInitService().start();
		new DtsService().start();
		started = true;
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
