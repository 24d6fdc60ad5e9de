// Stand-in for the platform's request context: account and tenant bound to the current thread.
package kd.bos.context;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String accountId;
    private String tenantId;

    /** Creates a new context and binds it to the current thread. */
    public static RequestContext create() {
        RequestContext ctx = new RequestContext();
        CURRENT.set(ctx);
        return ctx;
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    /** Binds the given context to the current thread; null unbinds. */
    public static void set(RequestContext ctx) {
        if (ctx == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(ctx);
        }
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }
}
