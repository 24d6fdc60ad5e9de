// Stand-in for the platform's transaction handle: closing it commits (or rolls back) a transaction it began.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TXHandle implements AutoCloseable {

    private static final Log log = LogFactory.getLog(TXHandle.class);

    // One transaction; shared by the handle that began it and the handles that joined it.
    static class Tx {
        String accountId;
        Connection con;
        boolean rollback;
        final List<Runnable> afterCommit = new ArrayList<>();
    }

    final Tx tx;
    private final boolean began;
    private boolean closed;

    TXHandle(Tx tx, boolean began) {
        this.tx = tx;
        this.began = began;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.pop(this);
        if (!began) {
            return;
        }
        boolean committed = false;
        try {
            if (tx.con != null) {
                try {
                    if (tx.rollback) {
                        tx.con.rollback();
                    } else {
                        tx.con.commit();
                    }
                } finally {
                    tx.con.close();
                }
            }
            committed = !tx.rollback;
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQL, tx.rollback ? "rollback" : "commit");
        } finally {
            if (committed) {
                for (Runnable r : tx.afterCommit) {
                    try {
                        r.run();
                    } catch (RuntimeException e) {
                        log.error("after-commit task failed", e);
                    }
                }
            }
        }
    }
}
