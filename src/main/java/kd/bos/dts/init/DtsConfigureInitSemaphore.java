package kd.bos.dts.init;

import java.util.concurrent.Semaphore;

import kd.bos.dts.Constant;

/**
 * Bounds how many config changes are applied at once on this node.
 */
public class DtsConfigureInitSemaphore {

	private static final Semaphore SEMAPHORE = new Semaphore(Integer.getInteger(Constant.DTS_EXCEED_CONFIGURE_INIT_LIMIT, 2));

	public static Semaphore getDtsConfigureInitSemaphore() {
		return SEMAPHORE;
	}
}
