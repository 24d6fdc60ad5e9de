// Stand-in for the platform's transactions: a per-thread stack of handles over JDBC connections.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;

public class TX {

    private static final ThreadLocal<Deque<TXHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    /** Joins the thread's open transaction or begins one. */
    public static TXHandle required() {
        Deque<TXHandle> stack = STACK.get();
        if (stack.isEmpty()) {
            return begin(stack);
        }
        TXHandle h = new TXHandle(stack.peek().tx, false);
        stack.push(h);
        return h;
    }

    /** Suspends the current transaction and begins a new one. */
    public static TXHandle requiresNew() {
        return begin(STACK.get());
    }

    public static TXHandle requiresNew(String name) {
        return requiresNew();
    }

    /** Runs r when the thread's current transaction commits; at once when none is open. */
    public static void afterCommit(Runnable r) {
        Deque<TXHandle> stack = STACK.get();
        if (stack.isEmpty()) {
            r.run();
        } else {
            stack.peek().tx.afterCommit.add(r);
        }
    }

    /**
     * Connection of the thread's current transaction when it is for this account, opened on
     * first use; null outside a transaction (not part of the platform API; used by DB).
     */
    public static Connection connection(String accountId) throws SQLException {
        Deque<TXHandle> stack = STACK.get();
        if (stack.isEmpty()) {
            return null;
        }
        TXHandle.Tx tx = stack.peek().tx;
        if (tx.accountId == null) {
            tx.accountId = accountId;
        } else if (!tx.accountId.equals(accountId)) {
            return null;
        }
        if (tx.con == null) {
            Connection con = DB.open(accountId);
            con.setAutoCommit(false);
            tx.con = con;
        }
        return tx.con;
    }

    private static TXHandle begin(Deque<TXHandle> stack) {
        TXHandle.Tx tx = new TXHandle.Tx();
        RequestContext ctx = RequestContext.get();
        tx.accountId = ctx == null ? null : ctx.getAccountId();
        TXHandle h = new TXHandle(tx, true);
        stack.push(h);
        return h;
    }

    static void pop(TXHandle h) {
        Deque<TXHandle> stack = STACK.get();
        stack.remove(h);
        if (stack.isEmpty()) {
            STACK.remove();
        }
    }
}
