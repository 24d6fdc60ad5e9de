// Stand-in for the platform's thread pools: runs a one-off task on a new named thread, in a copy of the caller's request context.
package kd.bos.threads;

import kd.bos.context.RequestContext;

public class ThreadPools {

    public static void executeOnce(String name, Runnable r) {
        RequestContext caller = RequestContext.get();
        new Thread(() -> {
            if (caller != null) {
                RequestContext ctx = RequestContext.create();
                ctx.setAccountId(caller.getAccountId());
                ctx.setTenantId(caller.getTenantId());
            }
            try {
                r.run();
            } finally {
                RequestContext.set(null);
            }
        }, name).start();
    }
}
