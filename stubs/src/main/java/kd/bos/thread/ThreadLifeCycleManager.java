// Stand-in for the platform's thread life cycle hooks: unbinds the context when a task ends.
package kd.bos.thread;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadLifeCycleManager {

    private static final Log log = LogFactory.getLog(ThreadLifeCycleManager.class);

    public static void start() {
        // nothing to prepare in the stand-in
    }

    public static void end() {
        RequestContext.set(null);
    }

    /** Runs r between start/end; a Throwable is logged so a scheduled task keeps running. */
    public static Runnable wrapRunnable(Runnable r) {
        return () -> {
            start();
            try {
                r.run();
            } catch (Throwable t) {
                log.error("task failed", t);
            } finally {
                end();
            }
        };
    }
}
