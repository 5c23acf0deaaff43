/*
 * Builds date formatters with a fixed US locale and a chosen time zone, and formats dates in the
 * device's default zone. The two patterns serve comment display and server timestamps.
 */
package ru.calririo.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

	public static final String COMMENTS_FORMAT = "dd.MM.yyyy',' HH:mm:ss";

	public static final String SERVER_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static DateFormat getDateFormat(String format, TimeZone timeZone) {
		// Creates a new formatter on every call; Locale.US keeps digits and month names
		// independent of the device language.
		SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
		dateFormat.setTimeZone(timeZone);
		return dateFormat;
	}

	public static String formatDate(Date date, String format) {
		return getDateFormat(format, TimeZone.getDefault()).format(date);
	}

}
