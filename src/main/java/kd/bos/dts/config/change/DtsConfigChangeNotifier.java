package kd.bos.dts.config.change;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.context.RequestContext;

/**
 * Tells the registered listeners of a config change. The nodes of this cluster share one JVM, so
 * the listeners registered here are those of every node.
 */
public class DtsConfigChangeNotifier {

	/**
	 * Every registered listener, told in the order they were registered.
	 */
	private static List<DtsConfigChangeListener> listeners = new CopyOnWriteArrayList<>();

	public static void registerListener(DtsConfigChangeListener listener) {
		listeners.add(listener);
	}

	/**
	 * Removes every listener of the class.
	 */
	public static void removeListener(String className) {
		listeners.removeIf(l -> l.getClass().getName().equals(className));
	}

	public static void fireDtsConfigChangeNotify(String businessType, String entityNumber, String appid) {
		RequestContext rc = RequestContext.get();
		DtsConfigChangeInfo info = new DtsConfigChangeInfo(rc.getAccountId(), rc.getTenantId(), businessType, entityNumber, appid);
		for (DtsConfigChangeListener listener : listeners) {
			listener.onConfigChange(info);
		}
	}
}
