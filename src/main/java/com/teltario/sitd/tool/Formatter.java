package com.teltario.sitd.tool;

import android.content.Context;
import android.text.format.DateUtils;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class Formatter {
	public static long getDayStart(long timeInMillis) {
	    DateTime dtime = new DateTime(timeInMillis);
	    
	    // This uses the default time zone. The local date's first instant is taken as the day
	    // start.
	    return dtime.toLocalDate().toDateTimeAtStartOfDay().getMillis();
	}
	
	public static String formatAllDayRange(final Context context, final LocalDate startDate, final LocalDate endDate) {
		int flag = 0;
		if (TimeFormatUtil.isKitKatCrossYearIssue(startDate, endDate)) {
			flag |= DateUtils.FORMAT_NO_YEAR;
		}

		// The end date is exclusive, so a range ending the day after it starts is formatted as a
		// single date.
		if (startDate.plusDays(1).equals(endDate)) {
			return DateUtils.formatDateTime(context, startDate.toDateTimeAtStartOfDay().getMillis(), context.getResources().getInteger(2131427374) | flag);
		} else {
			return DateUtils.formatDateRange(context, startDate.toDateTimeAtStartOfDay().getMillis(), 
					endDate.toDateTimeAtStartOfDay().getMillis(), context.getResources().getInteger(2131427374) | flag);
		}
	}

	/**
	 * Date texts share one style: months and weekdays are abbreviated, whatever else is asked.
	 */
	public static int getNormalizedFormatterFlags(int flags) {
		return flags | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_WEEKDAY;
	}

	/**
	 * The time of day for a moment today, otherwise its date.
	 */
	public static CharSequence formatSameDayTime(final Context context, long timeInMillis) {
		int flags = DateUtils.isToday(timeInMillis) ? DateUtils.FORMAT_SHOW_TIME : DateUtils.FORMAT_SHOW_DATE;
		return DateUtils.formatDateTime(context, timeInMillis, getNormalizedFormatterFlags(flags));
	}
}
