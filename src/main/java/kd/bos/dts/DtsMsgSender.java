/*
 * Publishes DTS messages to the message queue, either inside the current database transaction or
 * directly. Both send paths first run the same gate. While an upgrade is in progress, nothing is
 * sent. A message for the config queue that carries no "dts_config_change_key" entry is never
 * published; instead it triggers local cleanup for configs being disabled, followed by a config
 * re-initialization. Any other message goes to the queue name that getQueue resolves, which may
 * carry a split suffix, and the publisher is closed in a finally block even if publishing throws.
 */
package kd.bos.dts;

import java.util.List;
import java.util.Map;

import kd.bos.dts.config.DtsConfig;
import kd.bos.dts.init.DtsSnapConfigDao;
import kd.bos.dts.rateofprogress.RateofprogressFactory;
import kd.bos.dts.retry.RetryStroage;
import kd.bos.dts.service.DtsConfigMonitor;
import kd.bos.dts.syncconfig.SyncConfigCompareInfo;
import kd.bos.dts.syncconfig.SyncConfigInfo;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.datasync.ColumnInfo;
import kd.bos.orm.datasync.DataSyncValue;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.DestinationType;
import kd.bos.orm.datasync.UpdateDataSyncValue;
import kd.bos.orm.datasync.agent.UpgraderStatus;

public class DtsMsgSender
{
  /**
   * Same as send, but publishes with routeKey through publishInDbTranscation rather than
   * publishing immediately.
   */
  public static void sendWithTranscation(String region, String queue, Map<String, Object> msg, String routeKey)
  {
    if (checkUpgraderingAndConfigChange(queue, msg)) {
      return;
    }
    MessagePublisher p = MQFactory.get().createSimplePublisher(region, getQueue(queue, msg));
    try {
      p.publishInDbTranscation(routeKey, msg);
    } finally {
      p.close();
    }
  }

  public static void send(String region, String queue, Map<String, Object> msg) {
    if (checkUpgraderingAndConfigChange(queue, msg)) {
      return;
    }
    MessagePublisher p = MQFactory.get().createSimplePublisher(region, getQueue(queue, msg));
    try {
      p.publish(msg);
    } finally {
      p.close();
    }
  }

  /**
   * Returns true when the message must not be published, either because it was dropped during an
   * upgrade or because it was handled locally as a config change.
   */
  private static boolean checkUpgraderingAndConfigChange(String queue, Map<String, Object> msg) {
    if (UpgraderStatus.status.isUpgradering()) {
      return true;
    }
    if ((queue.equalsIgnoreCase(Constant.DTS_CONFIG_QUEUE)) && (msg.get("dts_config_change_key") == null)) {
      Object value = msg.get("datasyncvalue");
      if ((value instanceof UpdateDataSyncValue)) {
        UpdateDataSyncValue updateValue = (UpdateDataSyncValue)value;
        String number = updateValue.getEntityNumber();
        String tableName = updateValue.getTableName();
        // Cleanup applies only to updates of the data_sync_config entity on table
        // t_dts_datasyncconfig; other config-queue values skip straight to the re-init below.
        if (("data_sync_config".equals(number)) && ("t_dts_datasyncconfig".equalsIgnoreCase(tableName))) {
          List<ColumnInfo> columnsLs = updateValue.getColumnsLs();
          boolean hasEnableField = false;
          int columnIndex = -1;
          // Finds the fenable column, stopping at the first match; its column index is the
          // position to read in every row array.
          for (ColumnInfo column : columnsLs) {
            if (column.getFiledName().equalsIgnoreCase("fenable")) {
              hasEnableField = true;
              columnIndex = column.getColumnIndex();
              break;
            }
          }
          if (hasEnableField) {
            List<Object[]> rows = updateValue.getRows();
            List<Object> oids = updateValue.getTableOids();

            // j walks the table oids in step with the rows, so rows and oids must be aligned and
            // each oid must be a Long, otherwise the cast throws ClassCastException.
            int j = 0;
            for (Object[] row : rows) {
              Object enableValue = row[columnIndex];
              long id = ((Long)oids.get(j)).longValue();
              // The string form is compared, so both Integer 0 and "0" count as a disabled config;
              // null or any other value leaves the config untouched.
              if ((enableValue != null) && ("0".equals(enableValue.toString()))) {
                SyncConfigInfo scinfo = DtsSnapConfigDao.instance.getConfigInfo(id);
                if (scinfo != null)
                {
                  // The key is rebuilt with getEntitySplitKey from the stored snapshot, so the
                  // progress record cleared here is the one for this config's entity, destination,
                  // region and mapping rule.
                  String entityKey = DtsUtils.getEntitySplitKey(scinfo.getEntitynumber(), DestinationType.getType(scinfo.getDestinationtype()).getName(), scinfo.getRegion(), scinfo.getMappingrule());
                  RateofprogressFactory.get(entityKey).clear();
                }
                // Retry items are removed by config id even when no snapshot was found.
                RetryStroage.get().removeItem(id);
              }
              j++;
            }
          }
        }
      }
      // Runs for every config-queue message lacking the change key, including updates that matched
      // nothing above.
      DtsConfigMonitor.get().doInitConfig();
      return true;
    }
    return false;
  }

  /**
   * When queue splitting is on, appends a suffix chosen from the message's business type and
   * entity number; otherwise returns the queue unchanged.
   */
  private static String getQueue(String queue, Map<String, Object> msg)
  {
    // The async-initialization queue is never split.
    if (DtsUtils.isDtsQueueSplit() && !queue.equalsIgnoreCase(Constant.DTS_ASYNC_INIT_QUEUE)) {
      String entityNumber;
      String businessType = null;String type = null;
      // Where the business type and entity number come from depends on the queue. The config queue
      // reads them from the SyncConfigCompareInfo stored under the change key. The retry queue
      // reads them from the destination rule and the "entityNumber" entry. Any other queue reads
      // them from the datasyncvalue and the destination rule, plus optype, which is used only for
      // logging. The casts require these entries to be present.
      if (queue.equalsIgnoreCase(Constant.DTS_CONFIG_QUEUE)) {
        SyncConfigCompareInfo compare = (SyncConfigCompareInfo)msg
          .get("dts_config_change_key");
        businessType = compare.getBusinessType();
        entityNumber = compare.getEntitynumber();
      }
      else if (queue.equalsIgnoreCase(Constant.DTS_RETRY_QUEUE)) {
        DestinationTransRule destRule = (DestinationTransRule)msg
          .get("destination");
        businessType = destRule.getBusinessType();
        entityNumber = (String)msg.get("entityNumber");
      } else {
        DataSyncValue value = (DataSyncValue)msg.get("datasyncvalue");
        DestinationTransRule rule = (DestinationTransRule)msg.get("destination");
        entityNumber = value.getEntityNumber();
        businessType = rule.getBusinessType();
        type = (String)msg.get("optype");
      }

      // The suffix is appended directly with no separator, so queue "q" and a suffix value "7"
      // give "q7".
      String queueName = queue + DtsConfig.get().getDtsQueueSplitKey(businessType, entityNumber).getValue();
      StringBuilder stringBuilder = new StringBuilder("kd.bos.dts.DtsMsgSender#send:");
      stringBuilder.append("queueName#").append(queueName);
      stringBuilder.append(",businessType#").append(businessType);
      stringBuilder.append(",entityNumber#").append(entityNumber);
      if (type != null) {
        stringBuilder.append(",type#").append(type);
      }
      // Written only when the dts.debug.log setting is enabled.
      DtsUtils.logInfo(stringBuilder.toString());
      return queueName;
    }
    return queue;
  }
}
