/*
 * Reacts to a change of one entity's sync configuration by reloading that entity's appid, making
 * sure its DTS message queues exist, and starting consumers on the queues this node should serve.
 * The work runs on a pooled thread that carries the account and tenant from the change info, and
 * onConfigChange waits on a latch until that thread ends. The queue-initialization branch repeats
 * the steps DtsConfigMonitor.sendConfig takes before it sends a config message.
 */
package kd.bos.dts.service;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.dts.Constant;
import kd.bos.dts.DtsUtils;
import kd.bos.dts.config.DtsConfig;
import kd.bos.dts.config.change.DtsConfigChangeInfo;
import kd.bos.dts.config.change.DtsConfigChangeListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.QueueManager;
import kd.bos.orm.datasync.meta.DtsConfigMetaService;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPools;
import kd.bos.util.Pair;

/**
 * <P>集群启动是对同步配置加载的监听者</P>
 */
public class DtsConfigChangeMasterListenerImpl implements DtsConfigChangeListener {
    private static final Log logger = LogFactory.getLog(DtsConfigChangeMasterListenerImpl.class);

    /**
     * Appid this listener was built for; when cluster splitting is on, only queues whose name
     * yields this appid are subscribed, compared without regard to case.
     */
    private String appid;

    public DtsConfigChangeMasterListenerImpl(String appid) {
        this.appid = appid;
    }

    /**
     * 当同步配置发生变化，为消息订阅者增加额外的消费队列订阅
     * @param info 被修改的同步配置
     */
    @Override
    public void onConfigChange(final DtsConfigChangeInfo info) {
        // Count of one, released by the background task, so the caller returns only after the
        // subscriptions for this change have been started or the task has failed.
        final CountDownLatch latch = new CountDownLatch(1);

        ThreadPools.executeOnce("DtsConfigChangeMasterListener-Change", () -> {
            try {
                ThreadLifeCycleManager.start();

                // The pool thread has no request context of its own, so the account and tenant of
                // the changed config are bound here before any config or queue lookup.
                RequestContext context = RequestContext.create();
                context.setAccountId(info.getAccountId());
                context.setTenantId(info.getTenantId());

                // 重新加载该实体的appid配置
                final String businessType = info.getBusinessType();
                final String entityNumber = info.getEntityName();
                final DtsConfig config = DtsConfig.get();
                // The appid is reloaded even when the queue already exists, so DtsConfig follows
                // the change in every case.
                config.reloadAppidByEntityNumber(businessType, entityNumber);


                // DTS配置变化后，附加init，保证队列在配置刷新后相对同步
                if (!DtsMQueueDefManager.isinitializedQueue(businessType, entityNumber)) {
                    // 配置均完整性ensure与确认，否则不在继续初始化
                    Pair<Boolean, String> pair = DtsConfigMetaService.instance
                            .ensureCollectDefaultAppid(entityNumber);

                    // Only when the default appid could be collected is it loaded and the queue
                    // created; otherwise the error is logged and the code still goes on to
                    // subscribe to whatever queue names already exist.
                    if (pair.getKey()) {
                        DtsConfig.get().reloadAppidByEntityNumber(businessType, entityNumber, pair.getValue());
                        DtsMQueueDefManager.initQueueIfAbsent(businessType, entityNumber);
                    } else {
                        logger.error(String.format(
                                "kd.bos.dts.config.change.DtsConfigChangeListener.onConfigChange Master initQueueIfAbsent failed, businessType:%s, entityNumber:%s",
                                businessType, entityNumber));
                    }
                }

                // 增加DTS相关的消息consumer的订阅
                Set<String> currentDtsQueueNames = DtsMQueueDefManager.getDtsQueueNames(businessType, entityNumber);

                Set<String> queueNames = new HashSet<>(2);
                if (DtsUtils.dtsBizRunEnable()) {
                    // 集群划分的，要QueueName筛选过
                    for (String queueName : currentDtsQueueNames) {
                        String splitAppid = DtsUtils.getAppidBuQueueName(queueName);
                        // Example: with this listener built for appid "fi", a queue whose name
                        // DtsUtils maps to "FI" is kept, and one mapped to "hr" is skipped.
                        if (appid.equalsIgnoreCase(splitAppid)) {
                            queueNames.add(queueName);
                        }
                    }
                } else {// 非集群划分的，订阅全部队列
                    // Without cluster splitting every queue of the entity is subscribed, whatever
                    // appid it belongs to.
                    queueNames = currentDtsQueueNames;
                }

                for (String queueName : queueNames) {
                    final Consumer consumer = QueueManager.getLazyInitConsumer(Constant.DTS_REGION, queueName);
                    DtsMQueueDefManager.start(consumer);
                }
            } finally {
                // Runs in finally so an exception in the task still releases the waiting caller
                // instead of leaving it blocked.
                latch.countDown();
                ThreadLifeCycleManager.end();
            }
        });

        try {
            latch.await();
        } catch (InterruptedException e) {
        }
    }
}
