/*
 * Visits every account of the environment in that account's request context, skips accounts
 * without DTS enabled and re-initialises each table config table that lacks its marker column.
 */
package kd.bos.dts.service;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;
import kd.bos.dts.DtsUtils;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.dts.init.table.TableConfigEntryInitTable;
import kd.bos.dts.init.table.TableConfigInitTable;
import kd.bos.orm.datasync.DtsAccountPower;

/**
 * Upgrades the table config of every DTS-enabled account that lacks the appid or parent table
 * column.
 */
public class DtsUpgradeService {

	public static void start() {
		for (Account account : DtsUtils.getAllAccountsOfCurrentEnv()) {
			try {
				DtsAccountPowerAllNodesListenerImpl.runAs(account, () -> {
					if (!DtsAccountPower.isAccountDtsEnable()) {
						return;
					}
					// The column checks make the upgrade repeatable: once a column exists, later
					// starts leave its table alone.
					if (!DB.hasColumn(DBRoute.basedata, "t_dts_tableconfig", "fappid")) {
						new TableConfigInitTable().initTable();
					}
					if (!DB.hasColumn(DBRoute.basedata, "t_dts_tableconfigentry", "fparenttable")) {
						new TableConfigEntryInitTable().initTable();
					}
				});
			} catch (Exception e) {
				// A failure in one account is logged with its id and the loop moves on to the next
				// account.
				ExceptionLogger.log(DtsUpgradeService.class, "DtsUpgradeService error " + account.getAccountId(), e);
			}
		}
	}
}
