// Stand-in for the platform's account sync power: per-account on/off switch read from settings, with change listeners.
package kd.bos.orm.datasync;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;

public class DtsAccountPower {

    private static final Map<String, Boolean> powers = new ConcurrentHashMap<>();
    // Kept in registration order, so the all-nodes listener defines queues before the master starts them.
    private static final List<DtsAccountPowerListener> listeners = new CopyOnWriteArrayList<>();

    /** Reads the account's setting and keeps it; listeners hear of a change to a kept value. */
    public static void setAccountDtsPower(Account account) {
        boolean enable = setting(account.getAccountId());
        Boolean old = powers.put(account.getAccountId(), enable);
        if (old != null && old != enable) {
            for (DtsAccountPowerListener l : listeners) {
                l.onPowerChange(account, enable);
            }
        }
    }

    /** Whether sync is on for the current context's account. */
    public static boolean isAccountDtsEnable() {
        RequestContext ctx = RequestContext.get();
        String accountId = ctx == null ? null : ctx.getAccountId();
        if (accountId == null) {
            return true;
        }
        Boolean kept = powers.get(accountId);
        return kept != null ? kept : setting(accountId);
    }

    public static void registerListener(DtsAccountPowerListener l) {
        listeners.add(l);
    }

    /** Removes every listener of the class. */
    public static void removeListener(String className) {
        listeners.removeIf(l -> l.getClass().getName().equals(className));
    }

    private static boolean setting(String accountId) {
        return Boolean.parseBoolean(System.getProperty("dts.account." + accountId + ".enable", "true"));
    }
}
