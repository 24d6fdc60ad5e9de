/*
 * Provides the date helpers used by the log clean-up, all in the JVM's default time zone.
 */
package kd.bos.dts.log;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;

/**
 * Dates of the log clean-up.
 */
public class DateUtil {

	/**
	 * Today's time of day "HH:mm:ss" in epoch milliseconds.
	 */
	public static long getTimeMillis(String time) {
		// A string not in ISO time form throws DateTimeParseException. Example: "02:30:00" gives
		// today at 02:30.
		return LocalDate.now().atTime(LocalTime.parse(time)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	public static Date addDay(Date date, int days) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// Calendar rolls over months, so March 3 minus 7 days is February 24 in a non-leap year.
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTime();
	}

	public static Date getNowDayBegin() {
		return Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
	}
}
