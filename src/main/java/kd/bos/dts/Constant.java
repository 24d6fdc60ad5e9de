/*
 * Defines the string keys of the DTS system properties and configuration settings, plus five queue
 * names that DtsQueueNameUtils resolves once when the class is initialized; DtsMsgSender compares
 * incoming queue names against these case-insensitively.
 */
package kd.bos.dts;

import kd.bos.orm.datasync.DtsQueueNameUtils;

public  class Constant{
	public static final String DTS_REGION = "dts";
	public static final String DTS_QUEUE_SPLIT= "dts.queue.split.enable";
	/**
	 * The two keys containing %s are templates that need a value filled in before they can be used
	 * as a property key.
	 */
	public static final String DTS_QUEUE_BUSSINESSTYPE_SPLIT= "dts.queue.split.%s.enable";
	public static final String DTS_QUEUE_BUSINESSTYPE_SPLIT_TYPE = "dts.queue.split.%s.type";
	public static final String DTS_BIZ_RUN_ENABLE = "dts.biz.run.enable";
	public static final String DTS_QUEUE_SPLIT_TYPE = "dts.queue.split.type";
    public static final String DATA_SYNC_ENABLE = "dts.sync.enable";
    public static final String DATA_INIT_ASYNC_ENABLE = "dts.init.import.async";
    public static final String RECORD_SQL_ENABLE = "dts.ksql.log.enable";
    public static final String DTS_ELECT_MODE = "dts.elect.mode";
    /**
     * Each name is computed once during static initialization of this class, so later changes
     * inside DtsQueueNameUtils are not reflected here.
     */
    public static final String DATA_SYNC_QUEUE = DtsQueueNameUtils.getQueueName("sync_data_queue");
    public static final String DATA_SYNC_WAITINIT_QUEUE = DtsQueueNameUtils.getQueueName("sync_data_waitinitqueue");
    public static final String DTS_CONFIG_QUEUE = DtsQueueNameUtils.getQueueName("init_config_queue");
    public static final String DTS_RETRY_QUEUE = DtsQueueNameUtils.getQueueName("sync_data_retry_queue");
    public static final String DTS_ASYNC_INIT_QUEUE = DtsQueueNameUtils.getQueueName("async_initialize_import_queue");
    public static final String DTS_CONSUMER_FASTMODE ="dts.data.consumer.fastmode.enable";
     public static final String DTS_CONSUMER_FASTMODE_MAXTHREAD ="dts.data.consumeasyncthread.max";
     public static final String DTS_RUNNING_APPID_PROPERTY = "dts.running.appid";
    /**
     * Destination region name given as a constant default value.
     */
    public static final String DESTINATION_DEFAULT_REGION ="quicksearch";
   public static final String EMPTY_STRING ="";
   public static final String DTS_DEBUG_LOG="dts.debug.log";
   public static final String DTS_EXCEED_CONFIGURE_INIT_LIMIT ="dts.exceed.configure.init.limit";
   public static final String DTS_CHECK_EXCEED_LIMIT ="dts.check.exceed.limit";
}
