package kd.bos.dts.config.change;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

/**
 * Tells the registered listeners of a config change. The nodes of this cluster share one JVM, so
 * the listeners registered here are those of every node.
 */
public class DtsConfigChangeNotifier {

	/**
	 * Keyed by the listener's class name, so a class registers one listener at most; told in the
	 * order they were first registered.
	 */
	private static Map<String, DtsConfigChangeListener> listeners = Collections.synchronizedMap(new LinkedHashMap<>());

	public static void registerListener(DtsConfigChangeListener listener) {
		listeners.put(listener.getClass().getName(), listener);
	}

	public static void removeListener(String className) {
		listeners.remove(className);
	}

	public static void fireDtsConfigChangeNotify(String businessType, String entityNumber, String appid) {
		RequestContext rc = RequestContext.get();
		DtsConfigChangeInfo info = new DtsConfigChangeInfo(rc.getAccountId(), rc.getTenantId(), businessType, entityNumber, appid);
		for (DtsConfigChangeListener listener : new ArrayList<>(listeners.values())) {
			listener.onConfigChange(info);
		}
	}
}
