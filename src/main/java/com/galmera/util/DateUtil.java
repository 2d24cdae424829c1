/*
 * Formats timestamps as display text, either in the default locale's date format or in the short,
 * relative style of a message list.
 */
package com.galmera.util;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

	/**
	 * The time in the locale's default date format, with the locale's default time format added
	 * when showTime is set.
	 */
	public static String getDefaultFormat(long time, boolean showTime) {
		// Uses the JVM's default locale and time zone, not a Context.
		DateFormat format = showTime ? DateFormat.getDateTimeInstance() : DateFormat.getDateInstance();
		return format.format(new Date(time));
	}

	/**
	 * A message time as a message list shows it: the time for today, the date without the year for
	 * this year, and a numeric date with the year before that. fullFormat always shows date and
	 * time.
	 */
	public static String formatTimeStampString(Context ctx, long when, boolean fullFormat) {
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(when);
		Calendar now = Calendar.getInstance();

		int flags = DateUtils.FORMAT_ABBREV_ALL;
		// The year is checked first, because the same day of year in another year must still show
		// the full date.
		if (then.get(Calendar.YEAR) != now.get(Calendar.YEAR)) {
			flags |= DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE;
		} else if (then.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)) {
			flags |= DateUtils.FORMAT_SHOW_DATE;
		} else {
			flags |= DateUtils.FORMAT_SHOW_TIME;
		}
		if (fullFormat) {
			// Added on top of the earlier choice, so a time from another year gives a numeric date
			// with the year plus the time.
			flags |= DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
		}
		return DateUtils.formatDateTime(ctx, when, flags);
	}
}
