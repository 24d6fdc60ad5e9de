// Stand-in for the platform's sync config cache: the current account's enabled rules from t_dts_datasyncconfig, per account.
package kd.bos.orm.datasync.agent;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.DestinationType;

public class DataSyncConfigCache {

    private static final DataSyncConfigCache instance = new DataSyncConfigCache();

    // account id -> entity number -> rules
    private final Map<String, Map<String, Set<DestinationTransRule>>> configs = new ConcurrentHashMap<>();

    public static DataSyncConfigCache get() {
        return instance;
    }

    public void initConfig() {
        String sql = "SELECT fentitynumber, fbusinesstype, fdestinationtype, fregion, fmappingrule"
                + " FROM t_dts_datasyncconfig WHERE fenable = ?";
        Map<String, Set<DestinationTransRule>> rules = DB.query(DBRoute.basedata, sql, new Object[] {"1"}, rs -> {
            Map<String, Set<DestinationTransRule>> m = new HashMap<>();
            while (rs.next()) {
                DestinationTransRule r = new DestinationTransRule();
                r.setType(DestinationType.getType(rs.getString("fdestinationtype")));
                r.setRegion(rs.getString("fregion"));
                r.setMappingrule(rs.getString("fmappingrule"));
                r.setBusinessType(rs.getString("fbusinesstype"));
                m.computeIfAbsent(rs.getString("fentitynumber"), k -> new LinkedHashSet<>()).add(r);
            }
            return m;
        });
        configs.put(accountId(), rules);
    }

    public void removeCache() {
        configs.remove(accountId());
    }

    public void runCheckDtsConfigMetaTask() {
        if (!configs.containsKey(accountId())) {
            initConfig();
        }
    }

    private static String accountId() {
        return RequestContext.get().getAccountId();
    }
}
