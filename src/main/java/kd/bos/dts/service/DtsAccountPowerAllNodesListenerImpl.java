package kd.bos.dts.service;

import java.util.Collections;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dts.DtsUtils;
import kd.bos.orm.datasync.DtsAccountPowerListener;

/**
 * On every node: an account switched on gets its DTS queue definitions, and the node's queue sets
 * follow the switch, so that a node that becomes master later starts the right consumers.
 */
public class DtsAccountPowerAllNodesListenerImpl implements DtsAccountPowerListener {

	@Override
	public void onPowerChange(Account account, boolean enable) {
		runAs(account, () -> {
			if (enable) {
				DtsMQueueDefManager.initCurrentDtsQueueDefs();
			}
			// In biz-run mode each queue is kept under the appid its name ends with.
			for (String queueName : DtsMQueueDefManager.getCurrentDtsQueueNames()) {
				String appid = DtsUtils.getAppidBuQueueName(queueName);
				if (enable) {
					DtsMQueueDefManager.addQueueNamesForAccountEnable(appid, Collections.singleton(queueName));
				} else {
					DtsMQueueDefManager.removeQueueNamesForAccountDisenable(appid, Collections.singleton(queueName));
				}
			}
		});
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
