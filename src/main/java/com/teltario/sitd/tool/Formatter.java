package com.teltario.sitd.tool;

import android.content.Context;
import android.text.format.DateUtils;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class Formatter {
	public static long getDayStart(long timeInMillis) {
	    DateTime dtime = new DateTime(timeInMillis);
	    
	    // This uses the default time zone. Example: 10:30 gives millisOfDay 37,800,000, which is
	    // subtracted to reach local midnight.
	    return dtime.getMillis() - dtime.getMillisOfDay();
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
}
