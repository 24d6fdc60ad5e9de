// Stand-in for the platform's upgrade check: whether every account's t_dts_tableconfig has column fappid.
package kd.bos.orm.datasync.meta;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;

public class UpgraderColumnAppid {

    private static volatile boolean upgraded;

    public static boolean isUpgraded() {
        if (!upgraded) {
            upgraded = everyAccountHas("t_dts_tableconfig", "fappid");
        }
        return upgraded;
    }

    /** Whether the table of every account has the column; the caller's context is kept. */
    public static boolean everyAccountHas(String table, String column) {
        RequestContext caller = RequestContext.get();
        try {
            for (Account account : AccountUtils.getAllAccountsOfCurrentEnv()) {
                RequestContext ctx = RequestContext.create();
                ctx.setAccountId(account.getAccountId());
                ctx.setTenantId(account.getTenantId());
                if (!DB.hasColumn(DBRoute.basedata, table, column)) {
                    return false;
                }
            }
            return true;
        } finally {
            RequestContext.set(caller);
        }
    }
}
