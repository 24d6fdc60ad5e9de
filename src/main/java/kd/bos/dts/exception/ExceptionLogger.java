/*
 * Routes DTS logging to the caller's class logger: plain messages at info, messages with a
 * throwable at warn, and error at error; getStack renders a stack trace as text.
 */
package kd.bos.dts.exception;

import java.io.PrintWriter;
import java.io.StringWriter;

import kd.bos.logging.LogFactory;

/**
 * Logs DTS messages and failures under the caller's class.
 */
public class ExceptionLogger {

	public static void log(Class<?> clazz, String msg) {
		LogFactory.getLog(clazz).info(msg);
	}

	/**
	 * The args fill either %s or {} placeholders.
	 */
	public static void log(Class<?> clazz, String msg, Object[] args) {
		// Each {} becomes %s before formatting, e.g. "sent {} rows" with 5 gives "sent 5 rows".
		LogFactory.getLog(clazz).info(String.format(msg.replace("{}", "%s"), args));
	}

	public static void log(Class<?> clazz, String msg, Throwable e) {
		LogFactory.getLog(clazz).warn(msg, e);
	}

	public static void error(Class<?> clazz, String msg, Throwable e) {
		LogFactory.getLog(clazz).error(msg, e);
	}

	public static String getStack(Throwable e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
