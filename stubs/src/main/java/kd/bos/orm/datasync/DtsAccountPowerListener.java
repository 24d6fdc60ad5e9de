// Stand-in for the platform's account sync power listener: told when an account's sync is switched on or off.
package kd.bos.orm.datasync;

import kd.bos.dc.api.model.Account;

public interface DtsAccountPowerListener {

    void onPowerChange(Account account, boolean enable);
}
