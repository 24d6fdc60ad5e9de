// Stand-in for the platform's upgrade check: whether every account's t_dts_tableconfigentry has column fparenttable.
package kd.bos.orm.datasync.agent;

import kd.bos.orm.datasync.meta.UpgraderColumnAppid;

public class UpgraderColumnParenttable {

    private static volatile boolean upgraded;

    public static boolean isUpgraded() {
        if (!upgraded) {
            upgraded = UpgraderColumnAppid.everyAccountHas("t_dts_tableconfigentry", "fparenttable");
        }
        return upgraded;
    }
}
