/*
 * Consumes one data-sync message by choosing the SQL or the regular output from the payload's
 * type, then comparing the payload's gid with the caution window of the main entity's split key. A
 * running result sends the message once to the waiting queue with a marker, so the redelivered
 * copy parks in 1-second steps until the comparison changes. A right result goes to trans. A left
 * or in result goes to reTrans with the caution's operation type and change fields, read from the
 * entity's own split key when it differs from the main entity.
 */
package kd.bos.dts.consume.impl;

import java.util.Map;
import java.util.concurrent.locks.LockSupport;

import kd.bos.dts.Constant;
import kd.bos.dts.DtsMsgSender;
import kd.bos.dts.DtsUtils;
import kd.bos.dts.Output;
import kd.bos.dts.OutputFactory;
import kd.bos.dts.caution.CautionType;
import kd.bos.dts.caution.GidCaution;
import kd.bos.dts.caution.GidCautionFactory;
import kd.bos.dts.ksql.DataSqlSyncValue;
import kd.bos.orm.datasync.DataSyncValue;
import kd.bos.orm.datasync.DestinationTransRule;

/**
 * mq消息执行类
 */
public class ConsumeExecutor {

	/**
	 * Used as both key and value of the marker that tags a message as redelivered from the waiting
	 * queue.
	 */
	private static final String WAITINGQUEUE = "waitingqueue";

	public static void consume(Map<String, Object> params) {
		String type = (String)params.get("optype");//操作类型
		DestinationTransRule destinationType = (DestinationTransRule)params.get("destination");//目标(类型,结点)
		DataSyncValue value = (DataSyncValue)params.get("datasyncvalue");//数据包
		Output out;
		if(value instanceof DataSqlSyncValue) {
			out = OutputFactory.getSqlOutputter(destinationType);
		}else {
			out = OutputFactory.getOutputter(destinationType);
		}
		String selfEntityNumber = value.getEntityNumber();
		//实体拆分键的entityNumber取主实体
		String mainEntityNumber = out.getMainEntity(selfEntityNumber);
		String typeName = destinationType.getType().getName();
		String region = destinationType.getRegion();
		String mappingRule = destinationType.getMappingrule();
		//获取实体拆分键
		String ckey = DtsUtils.getEntitySplitKey(mainEntityNumber, typeName, region, mappingRule);
		GidCaution caution = GidCautionFactory.get(ckey);
		CautionType cautionType = caution.compare(value.getGid());//将value的gid与队列的最大最小gid比较
		//判断是否来自等待队列
		boolean isFromWaitingQueue = params.containsKey(WAITINGQUEUE);
		//根据时钟机制将在拆分键内部的数据包阻塞等待
		while(CautionType.running == cautionType) {
			//如果不是来自等待队列，则放入等待队列
			if(!isFromWaitingQueue) {
				// The marker must be set before sending; without it the redelivered copy would be
				// queued again instead of waiting.
				params.put(WAITINGQUEUE, WAITINGQUEUE);
				DtsMsgSender.send(Constant.DTS_REGION, Constant.DATA_SYNC_WAITINIT_QUEUE, params);//放入等待队列
				return;
			}
			// 1000*1000*1000 ns is 1,000,000,000 ns, 1 second, which still fits in an int.
			LockSupport.parkNanos(1000*1000*1000);//阻塞1s
			cautionType = caution.compare(value.getGid());//阻塞前后都将value的gid与队列的最大最小gid进行比较，跳出循环
		}
		// Any result other than right, left or in sends nothing.
		if(CautionType.right == cautionType) {
			out.trans(type, value);//在右边直接继续同步
		}else if(CautionType.left == cautionType || CautionType.in == cautionType) {//在左边和区间内交给retrans处理
			// Split child entities are re-looked-up under their own split key, so the operation
			// type and change fields come from that key's caution.
			if(!mainEntityNumber.equals(selfEntityNumber)) {
				ckey = DtsUtils.getEntitySplitKey(selfEntityNumber, typeName, region, mappingRule);
				caution = GidCautionFactory.get(ckey);
			}
			out.reTrans(type, value, caution.getOperationType(), caution.getChangeFields());
		}
	}

}
