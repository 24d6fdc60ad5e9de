// Stand-in for the platform's thread-local cleanup: unbinds the request context.
package kd.bos.util;

import kd.bos.context.RequestContext;

public class ThreadLocals {

    public static void release() {
        RequestContext.set(null);
    }
}
