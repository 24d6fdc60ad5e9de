/*
 * Consumes configuration-change messages for data sync and applies each change to its destination.
 * For a message carrying a SyncConfigCompareInfo, it takes an init permit, then a lock on the
 * entity, destination, region and mapping-rule key inside a new transaction. It re-reads the
 * pending change for that key and runs the matching Initializer step for insert, update or delete,
 * with a GidCaution bracketing the work. Each stage is recorded to Oplog and the status reporter;
 * failures mark the snapshot prepareError and are reported, and the permit is released at the end.
 */
package kd.bos.dts.init;

import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dts.DtsUtils;
import kd.bos.dts.caution.GidCaution;
import kd.bos.dts.caution.GidCautionFactory;
import kd.bos.dts.define.DestinationRuleConfig;
import kd.bos.dts.exception.DtsErrorCode;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.dts.lock.Lock;
import kd.bos.dts.lock.LockFactory;
import kd.bos.dts.log.DtsStatusReporterFactory;
import kd.bos.dts.log.DtsStatusType;
import kd.bos.dts.oplog.Oplog;
import kd.bos.dts.oplog.Status;
import kd.bos.dts.rateofprogress.RateofprogressFactory;
import kd.bos.dts.retry.RetryStroage;
import kd.bos.dts.service.DtsConfigMonitor;
import kd.bos.dts.syncconfig.SyncConfigCompareInfo;
import kd.bos.exception.KDException;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.datasync.ConfigureItemStatus;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.DestinationType;
import kd.bos.orm.datasync.DtsThreadContext;
import kd.bos.orm.datasync.OperationType;
import kd.bos.orm.datasync.agent.UpgraderStatus;

@SuppressWarnings("all")
public class DtsConfigureConsumer implements MessageConsumer {
/**
 * Re-enables a single configuration by id; used only on the repair path.
 */
private static final String REVISE_SQL = "UPDATE T_DTS_DATASYNCCONFIG SET FENABLE = '1' WHERE FID = ?";
	@Override
	public void onMessage(Object message, String topic, boolean isAsync, MessageAcker ack) {
		Map<String, Object> msg  = (Map<String, Object>)message;
		SyncConfigCompareInfo compare = (SyncConfigCompareInfo)msg.get(
				"dts_config_change_key");
	     String messageid = compare != null ? compare.getInnerId() : null;
		// Upgrade status is only logged here, and processing still continues below.
		if(UpgraderStatus.status.isUpgradering()) {
			ExceptionLogger.log(DtsConfigureConsumer.class,"dts is upgradering ,will apply configure later : "+compare);
		}
		// A message without a compare entry is dropped without any record.
		if(compare!=null) {
			boolean acquired = false;
			try {
				// Bounds how many configuration inits run at once. Once acquired, it is released in
				// the finally below.
				DtsConfigureInitSemaphore.getDtsConfigureInitSemaphore().acquire();
				acquired = true;
				DestinationRuleConfig entityRuleConfig = compare.getDestinationEntityConfig();
				Oplog.get().recordTask(compare, Status.accept_sync_task,messageid);
				OperationType operateType = compare.getOperationStates();
				String compareOperateTypeName = operateType.getName();
				DtsStatusReporterFactory.get().confInitReport(
						entityRuleConfig,
						compareOperateTypeName, DtsStatusType.CONFIG_RECIVED);
				
				// The same key names the lock, the progress record and the caution, so all work on
				// one entity, destination, region and rule is serialized.
				String lockkey = DtsUtils.getEntitySplitKey(compare.getEntitynumber(), compare.getDestinationtype(), compare.getRegion(),compare.getMappingrule());
				boolean isrepaire = false;
				Object repair = msg.get("repair");
				// Only the String "true" counts; a Boolean value does not match.
				if(repair!=null && "true".equals(repair)) {
					isrepaire = true;
					RateofprogressFactory.get(lockkey).clear();
				}
				try(TXHandle txHandle = TX.requiresNew("bos_dts_lock")){		
					try(Lock lock = LockFactory.create(lockkey)){
						// If the lock is not obtained, the message ends here with no further
						// record.
						if(lock.lock()) {
							// The stored pending change, not the message copy, decides what runs;
							// none pending means the change was already applied.
							List<SyncConfigCompareInfo> compareList = DtsSnapConfigDao.instance.getDtsConfigChanged(compare.getEntitynumber(), compare.getDestinationtype(), compare.getRegion(),compare.getMappingrule());
							if(compareList.size()>1) {
								throw new KDException(DtsErrorCode.exectueDBError, lockkey+" query over one ");
							}
							if(compareList.size()!=0) {
								Oplog.get().recordTask(compare, Status.begin_sync_task,messageid);
								GidCaution caution = GidCautionFactory.get(lockkey);
								try {
									caution.begin();
									// The stored change replaces the message one but keeps the
									// message id, so Oplog entries stay linked.
									compare = compareList.get(0);
									compare.setInnerId(messageid);
									OperationType curOperateType=compare.getOperationStates();
									// For example, if the message said INSERT but the stored
									// change is now UPDATE, the UPDATE path runs and later reports
									// use the new name.
									if(operateType!=curOperateType) {
										operateType = curOperateType;
										compareOperateTypeName = operateType.getName();
										Oplog.get().recordTask(compare, Status.operate_change_sync_task,messageid);
									}
									DtsStatusReporterFactory.get().confInitReport(
											entityRuleConfig,
											compareOperateTypeName, DtsStatusType.CONFIG_BEGIN_INIT);
									DestinationTransRule ruleType= new DestinationTransRule();
									ruleType.setType(DestinationType.getType(compare.getDestinationtype()));
									ruleType.setMappingrule(compare.getMappingrule());
									ruleType.setRegion(compare.getRegion());
									ruleType.setBusinessType(compare.getBusinessType());
									Initialize initializer = InitializeFactory.getInitializer(ruleType);
									DtsSnapConfigDao.instance.updateStatus(compare,ConfigureItemStatus.prepare);
									if (!initializer.isSkip(compare)) {
										if(OperationType.INSERT == operateType) {
											// Pending retries for this configuration are dropped
											// before it is rebuilt.
											RetryStroage.get().removeItem(compare.getFid());
											initializer.initCreateEntityMeta(compare);
											initializer.initImportEntityData(compare);
										
											caution.setChangeFields(compare.getEntityfields());
										}
										else if(OperationType.UPDATE == operateType) {
											initializer.updateEntity(compare);
											String field =compare.getConfiggedNewEntityFileds();
											// For example, new fields "a,b" with dynamic fields
											// "c" give "a,b,c"; dynamic fields are skipped when
											// all fields are new.
											if(compare.getDynEntityfields()!=null && !compare.isNewAllFields()) {
												field += (","+compare.getDynEntityfields());
											}
											caution.setChangeFields(field);
										}
										else if(OperationType.DELETE == operateType) {
											initializer.deleteEntity(compare);
											caution.setChangeFields(compare.getEntityfields());
											RetryStroage.get().removeItem(compare.getFid());
										}
										initializer.notifyEndInit(operateType,compare.getEntitynumber());
									}
									// Runs even when the initializer skips the change, so the
									// stored snapshot is updated either way.
									DtsSnapConfigDao.instance.update(compare);
									if(isrepaire) {
										// The enable update runs in its own new transaction inside
										// a DtsThreadContext, before the monitor resends its
										// configuration.
										try(TXHandle _txHandle = TX.requiresNew()){
											try(DtsThreadContext context = DtsThreadContext.create()){
												DB.execute(DBRoute.basedata, REVISE_SQL, new Object[]{compare.getFid()});
											}
										}
										DtsConfigMonitor.get().queryAndSend();
								    }
									caution.setOperationType(operateType.getName());
									String businessType = compare.getBusinessType();
									String entityNumber = compare.getEntitynumber();
									StringBuilder stringBuilder= new StringBuilder("kd.bos.dts.DtsMsgConsumer#DtsConfigureConsumer:");
									stringBuilder.append(",businessType#").append(businessType);
									stringBuilder.append(",entityNumber#").append(entityNumber);
									stringBuilder.append(",operateType#").append(operateType.getName());
									DtsUtils.logInfo(stringBuilder.toString());									
								}catch (Exception e) {
									// Marks the snapshot as failed, then rethrows so the outer
									// catch records the stack and reports the error.
									DtsSnapConfigDao.instance.updateStatus(compare, ConfigureItemStatus.prepareError);
									throw e;
								}finally {
									caution.end();
								}
								// Reached only when the work above did not throw.
								if(isrepaire) {
									caution.clearAll();
								}
								if(OperationType.DELETE == operateType) {
									Oplog.get().recordTask(compare, Status.end_delete_sync_task,messageid);
									DtsStatusReporterFactory.get().confInitReport(
											entityRuleConfig,
											compareOperateTypeName,DtsStatusType.CONFIG_FINISH_DELETE_INIT);
								}
								else {
									Oplog.get().recordTask(compare, Status.end_sync_task,messageid);
									DtsStatusReporterFactory.get().confInitReport(
											entityRuleConfig,
											compareOperateTypeName,DtsStatusType.CONFIG_FINISH_INIT);
								}
							}
							else {
								Oplog.get().recordTask(compare, Status.begin_have_finish_sync_task,messageid);
								DtsStatusReporterFactory.get().confInitReport(
										entityRuleConfig,
										compareOperateTypeName,DtsStatusType.CONFIG_NOCHANGE_FINISH);
							}
						
						}
					}
				}catch (Exception e) {
					// Also catches the duplicate-row error and the rethrown initializer failure.
					Oplog.get().error(compare, ExceptionLogger.getStack(e));
					DtsStatusReporterFactory.get().confInitReportError(e,entityRuleConfig);
				}
			} catch (InterruptedException e) {
				// An interrupt during acquire leaves acquired false, so nothing is released.
				ExceptionLogger.log(DtsConfigureConsumer.class,"DtsConfigureConsumer onMessage error: "+e.getMessage(),e);
			}finally {
				if(acquired) {
					DtsConfigureInitSemaphore.getDtsConfigureInitSemaphore().release();
				}
			}
		}
	

}
}
