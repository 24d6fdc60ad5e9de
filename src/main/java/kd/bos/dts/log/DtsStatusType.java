package kd.bos.dts.log;

/**
 * The steps of a config change that are reported to the DTS log.
 */
public enum DtsStatusType {
	CONFIG_CHANGED_NOT_FOUND, CONFIG_SENDED, CONFIG_NOT_SEND_UNAVAIABLE, CONFIG_RECIVED, CONFIG_BEGIN_INIT, CONFIG_FINISH_INIT, CONFIG_FINISH_DELETE_INIT, CONFIG_NOCHANGE_FINISH
}
