// Stand-in for the platform's account directory: accounts listed in the dts.accounts system property.
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dc.api.model.Account;

public class AccountUtils {

    /** dts.accounts = "acc[:tenant],acc2[:tenant2]"; the tenant defaults to the account id. */
    public static List<Account> getAllAccountsOfCurrentEnv() {
        List<Account> accounts = new ArrayList<>();
        for (String item : System.getProperty("dts.accounts", "100:default").split(",")) {
            item = item.trim();
            if (item.isEmpty()) {
                continue;
            }
            int i = item.indexOf(':');
            if (i < 0) {
                accounts.add(new Account(item, item));
            } else {
                accounts.add(new Account(item.substring(0, i).trim(), item.substring(i + 1).trim()));
            }
        }
        return accounts;
    }
}
