package kd.bos.dts.service;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.orm.datasync.DtsAccountPowerListener;

/**
 * On every node: an account switched on gets its DTS queue definitions.
 */
public class DtsAccountPowerAllNodesListenerImpl implements DtsAccountPowerListener {

	@Override
	public void onPowerChange(Account account, boolean enable) {
		if (enable) {
			runAs(account, DtsMQueueDefManager::initCurrentDtsQueueDefs);
		}
	}

	/**
	 * Runs the task in the account's context, then gives the thread its own context back.
	 */
	static void runAs(Account account, Runnable task) {
		RequestContext old = RequestContext.get();
		try {
			RequestContext context = RequestContext.create();
			context.setAccountId(account.getAccountId());
			context.setTenantId(account.getTenantId());
			task.run();
		} finally {
			RequestContext.set(old);
		}
	}
}
