/*
 * Picks a handler for a parsed KSQL statement by its concrete type and caches it per account and
 * statement class. The cache key joins the current request's account id and the statement's class
 * name with "#". Each account therefore gets its own handler instance per statement class, reused
 * on later calls.
 */
package kd.bos.dts.ksql;

import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dts.ksql.stmt.DtsAlterTableStmtHandler;
import kd.bos.dts.ksql.stmt.DtsDeleteStmtHandler;
import kd.bos.dts.ksql.stmt.DtsExecStmtHandler;
import kd.bos.dts.ksql.stmt.DtsIfStmtHandler;
import kd.bos.dts.ksql.stmt.DtsInsertStmtHandler;
import kd.bos.dts.ksql.stmt.DtsStmtHandler;
import kd.bos.dts.ksql.stmt.DtsUpdateStmtHandler;
import kd.bos.dts.ksql.stmt.UnsupportStmtHandler;
import kd.bos.ksql.dom.stmt.SqlAlterTableStmt;
import kd.bos.ksql.dom.stmt.SqlDeleteStmt;
import kd.bos.ksql.dom.stmt.SqlExecStmt;
import kd.bos.ksql.dom.stmt.SqlIfStmt;
import kd.bos.ksql.dom.stmt.SqlInsertStmt;
import kd.bos.ksql.dom.stmt.SqlStmt;
import kd.bos.ksql.dom.stmt.SqlUpdateStmt;

public class DtsStmtFactory {

    /**
     * Shared by all threads; nothing here removes entries, so it holds one handler per distinct
     * account and class pair.
     */
    private static ConcurrentHashMap<String, DtsStmtHandler> outputMap = new ConcurrentHashMap<>();

    public static DtsStmtHandler getDtsStmtParse(SqlStmt stmt) {
        String className = stmt.getClass().getName();
        String accountId = RequestContext.get().getAccountId();
        // Example: account "100" with a SqlUpdateStmt instance gives the key
        // "100#kd.bos.ksql.dom.stmt.SqlUpdateStmt".
        String contextClassName = accountId + "#" + className;
        // computeIfAbsent builds the handler only when the key is missing. Any statement type not
        // matched below gets an UnsupportStmtHandler, which is cached the same way.
        return outputMap.computeIfAbsent(contextClassName, x -> {
            if (stmt instanceof SqlUpdateStmt) {
                return new DtsUpdateStmtHandler();
            } else if (stmt instanceof SqlDeleteStmt) {
                return new DtsDeleteStmtHandler();

            } else if (stmt instanceof SqlInsertStmt) {
                return new DtsInsertStmtHandler();
            } else if (stmt instanceof SqlIfStmt) {
                return new DtsIfStmtHandler();
            } else if (stmt instanceof SqlExecStmt) {
                return new DtsExecStmtHandler();
            } else if (stmt instanceof SqlAlterTableStmt) {
                return new DtsAlterTableStmtHandler();
            }
            return new UnsupportStmtHandler();
        });
    }
}
