package kd.bos.dts.retry;

import java.util.List;

import kd.bos.dts.check.address.DestinationCheckerFactory;
import kd.bos.dts.init.DtsSnapConfigDao;
import kd.bos.dts.syncconfig.SyncConfigInfo;
import kd.bos.id.IDService;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.DestinationType;

/**
 * Sends the stored ids of the current account to the retry queue once their destination is
 * available again.
 */
public class RetryService {

	public static void checkAndModify() {
		RetryStroage storage = RetryStroage.get();
		for (Long configId : storage.queryRetryList()) {
			SyncConfigInfo config = DtsSnapConfigDao.instance.getConfigInfo(configId);
			if (config == null) {
				// the config is gone, so are its ids
				storage.removeItem(configId);
				continue;
			}
			if (!DestinationCheckerFactory.getChecker(config.getDestinationtype(), config.getRegion()).isAvailable()) {
				continue;
			}
			// ids stored from now on wait for the next round
			long bound = IDService.get().genLongId();
			List<Object> ids = storage.queryIds(configId, bound);
			if (!ids.isEmpty()) {
				DestinationTransRule rule = new DestinationTransRule();
				rule.setType(DestinationType.getType(config.getDestinationtype()));
				rule.setRegion(config.getRegion());
				rule.setMappingrule(config.getMappingrule());
				rule.setBusinessType(config.getBusinessType());
				Retry.get().send(rule, config.getEntitynumber(), ids);
			}
			storage.remove(configId, bound);
		}
	}
}
