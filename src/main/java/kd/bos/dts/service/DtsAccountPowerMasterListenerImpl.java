package kd.bos.dts.service;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dc.api.model.Account;
import kd.bos.dts.Constant;
import kd.bos.dts.DtsUtils;
import kd.bos.mq.support.QueueManager;
import kd.bos.orm.datasync.DtsAccountPowerListener;

/**
 * On the master: an account switched on gets its consumers started, switched off they stop.
 */
public class DtsAccountPowerMasterListenerImpl implements DtsAccountPowerListener {

	private String appid;

	public DtsAccountPowerMasterListenerImpl(String appid) {
		this.appid = appid;
	}

	@Override
	public void onPowerChange(Account account, boolean enable) {
		DtsAccountPowerAllNodesListenerImpl.runAs(account, () -> {
			// In biz-run mode only the queues of this appid.
			Set<String> queueNames = new HashSet<>();
			for (String queueName : DtsMQueueDefManager.getCurrentDtsQueueNames()) {
				if (!DtsUtils.dtsBizRunEnable() || appid.equalsIgnoreCase(DtsUtils.getAppidBuQueueName(queueName))) {
					queueNames.add(queueName);
				}
			}
			// The queue sets are kept by DtsAccountPowerAllNodesListenerImpl on every node.
			if (enable) {
				queueNames.forEach(q -> DtsMQueueDefManager.start(QueueManager.getLazyInitConsumer(Constant.DTS_REGION, q)));
			} else {
				queueNames.forEach(q -> DtsMQueueDefManager.stop(QueueManager.getLazyInitConsumer(Constant.DTS_REGION, q)));
			}
		});
	}
}
