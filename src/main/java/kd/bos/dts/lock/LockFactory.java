package kd.bos.dts.lock;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.exception.KDException;

/**
 * Locks are rows of t_dts_lock, locked for update in the caller's transaction.
 */
public class LockFactory {

	public static Lock create(String key) {
		return new DBLock(key);
	}

	private static class DBLock implements Lock {

		private String key;

		DBLock(String key) {
			this.key = key;
		}

		@Override
		public boolean lock() {
			try {
				// The key's row is made once, in its own transaction, so that other nodes see it; a
				// node that loses the race to make it finds it made.
				try (TXHandle h = TX.requiresNew()) {
					DB.execute(DBRoute.basedata, "INSERT INTO t_dts_lock (fkey) SELECT ? FROM t_dts_lock WHERE fkey = ? HAVING COUNT(*) = 0", new Object[] { key, key });
				} catch (KDException e) {
					ExceptionLogger.log(LockFactory.class, "dts lock row made elsewhere: " + key);
				}
				return DB.query(DBRoute.basedata, "SELECT fkey FROM t_dts_lock WHERE fkey = ? FOR UPDATE", new Object[] { key }, rs -> rs.next());
			} catch (Exception e) {
				ExceptionLogger.log(LockFactory.class, "dts lock not taken: " + key, e);
				return false;
			}
		}

		@Override
		public void close() {
			// The row lock ends with the surrounding transaction.
		}
	}
}
