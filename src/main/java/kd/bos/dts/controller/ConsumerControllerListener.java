/*
 * Starts and stops the DTS queue consumers as this node gains or loses the master role for one
 * appid. When DtsUtils.dtsBizRunEnable() is true it works on that appid's queues, otherwise on all
 * DTS queues, and each consumer is fetched lazily from the DTS region. Consumers start or stop
 * only when the isStarted flag actually flips. The account-power and config-change master
 * listeners are registered on every notifyMaster call and removed on every notifyLostMaster call.
 */
package kd.bos.dts.controller;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dts.Constant;
import kd.bos.dts.DtsUtils;
import kd.bos.dts.config.change.DtsConfigChangeNotifier;
import kd.bos.dts.service.DtsAccountPowerMasterListenerImpl;
import kd.bos.dts.service.DtsConfigChangeMasterListenerImpl;
import kd.bos.dts.service.DtsMQueueDefManager;
import kd.bos.elect.ElectorListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.QueueManager;
import kd.bos.orm.datasync.DtsAccountPower;

/**
 * 控制dts消费者队列的启停
 */
public class ConsumerControllerListener implements ElectorListener {

	private static final Log log = LogFactory.getLog(ConsumerControllerListener.class);

	/**
	 * Each instance (each appid) keeps its own flag. Only its first notifyMaster starts consumers
	 * until notifyLostMaster resets it.
	 */
	private final AtomicBoolean isStarted = new AtomicBoolean(false);

	private String appid;

	/**
	 * 
	 * 记录被分配dts队列的租户应用ID
	 * @param appid
	 * 	租户应用ID
	 */
	public ConsumerControllerListener(String appid) {
		this.appid = appid;
	}

	/**
	 * 当本机被选取为master节点后会调用此方法
	 */
	@Override
	public void notifyMaster() {
		// compareAndSet lets only one of repeated or concurrent master notifications start
		// consumers; later calls just log.
		if(isStarted.compareAndSet(false, true)) {
			log.info("dtsBizRunEnable:" + DtsUtils.dtsBizRunEnable());
			if(DtsUtils.dtsBizRunEnable()){
				Set<String> queueNames = DtsMQueueDefManager.getAppidDtsQueueNames(appid);
				log.info("queueNames:" + queueNames);
				for (String queueName : queueNames) {
					Consumer consumer = QueueManager.getLazyInitConsumer(Constant.DTS_REGION, queueName);
					log.info("consumer:" + consumer);
					DtsMQueueDefManager.start(consumer);
				}
			}else {
				// Without per-appid business runs, every DTS queue is consumed by this master, not
				// only this appid's.
				Set<String> queueNames = DtsMQueueDefManager.getDtsQueueNames();
				for (String queueName : queueNames) {
					Consumer consumer = QueueManager.getLazyInitConsumer(Constant.DTS_REGION, queueName);
					DtsMQueueDefManager.start(consumer);
				}
			}
		}else {
			log.info("dts all consumer is started");
		}
		
		// These registrations sit outside the flag check, so they run even when consumers were
		// already started.
		DtsAccountPower.registerListener(new DtsAccountPowerMasterListenerImpl(appid));
		DtsConfigChangeNotifier.registerListener(new DtsConfigChangeMasterListenerImpl(appid));		
	}

	/**
	 * 当本机从master节点上释放后会调用此方法
	 */
	@Override
	public void notifyLostMaster() {
		// Only a true-to-false flip stops consumers, so a lost-master call before any start, or a
		// second one, stops nothing.
		if(isStarted.compareAndSet(true, false)) {
			if(DtsUtils.dtsBizRunEnable()){
				Set<String> queueNames = DtsMQueueDefManager.getAppidDtsQueueNames(appid);
				for (String queueName : queueNames) {
					Consumer consumer = QueueManager.getLazyInitConsumer(Constant.DTS_REGION, queueName);
					DtsMQueueDefManager.stop(consumer);
				}
			}else {
				Set<String> queueNames = DtsMQueueDefManager.getDtsQueueNames();
				for (String queueName : queueNames) {
					Consumer consumer = QueueManager.getLazyInitConsumer(Constant.DTS_REGION, queueName);
					DtsMQueueDefManager.stop(consumer);
				}
			}
		}else {
			log.warn("dts all consumer didn't start or all consumer has stopped");
		}
		// Listeners are removed by class name, not by the instances registered in notifyMaster.
		DtsAccountPower.removeListener(DtsAccountPowerMasterListenerImpl.class.getName());
		DtsConfigChangeNotifier.removeListener(DtsConfigChangeMasterListenerImpl.class.getName());
	}

}
