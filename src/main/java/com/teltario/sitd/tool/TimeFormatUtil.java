/*
 * Time helpers for event display: count-down text, a check built on that text for whether two
 * events display alike, duration buckets, day counts relative to today, and date-boundary tests
 * for events ending at midnight, some gated on API level 19 or later.
 */
package com.teltario.sitd.tool;

import android.content.Context;
import android.os.Build;
import android.text.format.DateUtils;

import com.teltario.sitd.whatsnext.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;

public class TimeFormatUtil {
    /**
     * The unit of a count-down: already started or under a minute, hours, minutes, or a later date.
     */
    public enum CountDownUnit {
        NOW, HOUR, MINUTE, DATE
    }

    /**
     * Built on first use in the default locale and kept until reloadFormats.
     */
    private static SimpleDateFormat dateFormat;

    /**
     * Month and day, such as "3/5", as the celebration cards show a date.
     */
    public static synchronized String formatDate(long millis) {
        // Synchronized because SimpleDateFormat is not thread-safe and one cached instance serves
        // every caller.
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("M/d", Locale.getDefault());
        }
        return dateFormat.format(new Date(millis));
    }

    /**
     * Drops the cached format, so that the next call follows a new locale or time zone.
     */
    public static synchronized void reloadFormats(Context context) {
        dateFormat = null;
    }

    /**
     * Upper bounds in milliseconds for duration levels 1 to 6: 5 min, 30 min, 1 h, 6 h, 12 h and
     * 24 h.
     */
    private static long[] durationLevel = {5 * 60 * 1000L,
                                           30 * 60 * 1000L,
                                           60 * 60 * 1000L,
                                           6 * 60 *60 * 1000L,
                                           12 * 60 * 60 * 1000L,
                                           24 * 60 * 60 * 1000L};
    /**
     * Level 7, returned for durations of 24 hours or more.
     */
    private static int maxDurationLevel = durationLevel.length + 1;
    
    /**
     * Returns "number unit": an hour or half-hour count with the hours plurals id as a decimal
     * number, a minute count with the minutes id, "day MON" such as "5 MAR" for a later date, or
     * "-1 -1" when the event has started or is under a minute away.
     */
    public static String formatRemainingTime(long seconds, long nextEventInMillis) {
        String res = "-1 -1";
        DateTime mEventTime = new DateTime(nextEventInMillis);
        if (nextEventInMillis <= Calendar.getInstance().getTimeInMillis()) {
            // event already started, keep the default result
        } else if (Days.daysBetween(mEventTime,DateTime.now().withMillisOfDay(0)).getDays() != 0) {
            String mCountDownNumberText = String.valueOf(mEventTime.getDayOfMonth());
            SimpleDateFormat sdf = new SimpleDateFormat("MMM", Locale.ENGLISH);
            String countDownUnitText = sdf.format(new Date(nextEventInMillis)).toUpperCase(Locale.ENGLISH);
            res = mCountDownNumberText + " " + countDownUnitText;
        } else if(seconds >= 3600) {
            // round up to the next hour from 46 minutes on, show a half hour from 16 minutes on
            int hour = (int) (seconds / 3600);
            // Example: 5400 s leaves 30 min, giving 1.5 hours; 9900 s leaves 45 min, giving 2.5;
            // 10000 s leaves 46 min 40 s, giving 3.
            long min = seconds % 3600;
            if (min >= (46 * 60)) {
                int h = hour + 1;
                res = h + " " + R.plurals.hours;
            } else if (min >= (16 * 60)) {
                res = hour + ".5 " + R.plurals.hours;
            } else {
               res = hour + " " + R.plurals.hours;
            }
        } else if (seconds >= 60) {
            // Minutes are truncated: 119 s gives 1 minute.
            int min = (int) (seconds / 60);
            long sec = seconds % 60;
            res = min + " " + R.plurals.minutes;
        } else if (seconds >= 0) {
            res = "-1 -1";
        }
        return res;
    }
    
    public static boolean checkDuplicateTime(Context context, long eventTime1, long eventTime2) {
        // The eventTime will reach the precision of minute. 
        long event1 = eventTime1 - (eventTime1 % (1000*60));
        long event2 = eventTime2 - (eventTime2 % (1000*60));
        // When event1 and event2 are the same period, just return true. 
        if (event1 == event2)
            return true;
        else {
            long delta = eventTime1 - Calendar.getInstance().getTimeInMillis();
            String currentText = "-1";
            String cUnit = "";
            String cTimeUnit = TimeFormatUtil.formatRemainingTime((delta / 1000), eventTime1);
            boolean currentTimeUnit = false;
            try {
                currentText = cTimeUnit.split(" ")[0];
            } catch (NumberFormatException e) {
                // Nothing to do.
            }
            try {
                // A numeric token is a plurals id, looked up with the number rounded up (1.5 hours
                // uses the quantity for 2); -1 skips the lookup. The month text of the date form
                // throws NumberFormatException and is kept as the unit with the flag set; other
                // exceptions are swallowed.
                int back = Integer.parseInt(cTimeUnit.split(" ")[1]);
                if (back != -1) { 
                    cUnit = context.getResources().getQuantityString(back, ((int)Math.ceil(Double.parseDouble(currentText))));
                }
            } catch (NumberFormatException e) {
                currentTimeUnit = true;
                cUnit = cTimeUnit.split(" ")[1];
            } catch (Exception e) {
            }
            
            long delta2 = eventTime2 - Calendar.getInstance().getTimeInMillis();
            String afterText = "-1";
            String nUnit = "";
            String nTimeUnit = TimeFormatUtil.formatRemainingTime((delta2 / 1000), eventTime2);
            boolean afterTimeUnit = false;
            try {
                afterText = nTimeUnit.split(" ")[0];
            } catch (NumberFormatException e) {
                // Nothing to do.
            }
            try {
                int back2 = Integer.parseInt(nTimeUnit.split(" ")[1]);
                if (back2 != -1) { 
                    nUnit = context.getResources().getQuantityString(back2, ((int)Math.ceil(Double.parseDouble(afterText))));
                }
            } catch (NumberFormatException e) {
                afterTimeUnit = true;
                nUnit = nTimeUnit.split(" ")[1];
            } catch (Exception e) {
            }
            
            // Beyond the minute match, only two cases return true: both count-downs are "-1", or
            // both use the date form with the same day and month, so two events on the same later
            // day match. Hour and minute count-downs never match here.
            if (afterText.equals("-1") && currentText.equals("-1")) {
                return true;
            } else if (currentTimeUnit && afterTimeUnit) {
                if (nUnit.equals(cUnit) && afterText.equals(currentText)) {
                    return true;
                }
            }
            return false;
        }
    }
    
    public static int checkDurationBetweenEvents(long nextEventInMillis) {
        int level = 0;
        // Returns the first level whose bound the value is below: 2,700,000 ms (45 min) is first
        // below 1 h at index 2, giving 3; a negative value gives 1.
        for (int i=0; i<durationLevel.length; i++) {
            if (nextEventInMillis < durationLevel[i]) {
                level = i+1;
                return level;
            }
        }
        return (maxDurationLevel);
    }
    public static int checkDaysBetweenNow(long nextEventInMillis) {
        // Future events count whole days from today's midnight (tomorrow 09:00 gives 1); past ones
        // count whole days back to midnight, negated, so yesterday 20:00 gives 0 and two days ago
        // 20:00 gives -1.
        boolean isNext = (nextEventInMillis >= Calendar.getInstance().getTimeInMillis()) ? true : false;
        DateTime now = DateTime.now().withMillisOfDay(0); 
        return isNext ? 
                Days.daysBetween(now, new DateTime(nextEventInMillis)).getDays() :
                Days.daysBetween(new DateTime(nextEventInMillis), now).getDays() * (-1);
    }
    public static boolean isAbnormalEvent(long mEventInMillis) {
        DateTime now = new DateTime();
        // Midnight starting tomorrow; the event is flagged from 01:00 up to, not including, 07:00
        // tomorrow, as 25,200,000 ms is 7 hours.
        DateTime mToday = now.plusDays(1).withMillisOfDay(0);
        boolean bbefore1030am = mEventInMillis >= mToday.plusHours(1).getMillis();
        boolean bafter12am    = mEventInMillis < mToday.plus(25200000).getMillis();
        return (bbefore1030am && bafter12am);
    }
    
    public static boolean isSingleLineTime(long nextEventStartTime, long nextEventEndTime) {
        DateTime mStartTime = new DateTime(nextEventStartTime);
        DateTime mEndTime = new DateTime(nextEventEndTime);
        // Despite the names, these are the local midnights of the start date and of the end date.
        DateTime tomorrow = mStartTime.withMillisOfDay(0);
        DateTime todayEnd = mEndTime.withMillisOfDay(0);
        // Single line when both fall on one date, or when the end is exactly midnight on the
        // following date, such as 22:00 to 00:00.
        return ((Days.daysBetween(tomorrow, todayEnd).getDays() == 0) || 
                ((Days.daysBetween(tomorrow, todayEnd).getDays() == 1) && (nextEventEndTime == todayEnd.getMillis())));
    }
    public static boolean isCrossYear(long nextEventStartTime, long nextEventEndTime) {
        DateTime startTime = new DateTime(nextEventStartTime);
        DateTime endTime = new DateTime(nextEventEndTime);
        int startYear = startTime.getYear();
        int endYear = endTime.getYear();
        boolean isCross = startYear != endYear;
        // An end on 1 January of the following year is not counted: 31 Dec to 1 Jan gives false,
        // 30 Dec to 2 Jan gives true.
        boolean exceptionCase = 1 == endTime.dayOfYear().get() && 1 == endYear - startYear; 
        return isCross && !exceptionCase;
    }
    public static long getDayTimeAfterToday(int day) {
        
        DateTime today = new DateTime(Calendar.getInstance().getTimeInMillis());
        // Local midnight of the date day days ahead; 0 gives today's midnight and negative values
        // go back.
        return today.plusDays(day).withMillisOfDay(0).getMillis();
    }
    // Detects an event ending at 00:00 on the first of a month whose last real day is its start day
    public static boolean isKitKatIssue(long nextEventStartTime, long nextEventEndTime) {
        DateTime startTimeD = new DateTime(nextEventStartTime);
        DateTime endTimeD = new DateTime(nextEventEndTime);
        int endTimeD_Day = endTimeD.getDayOfMonth();
        boolean condition = Build.VERSION.SDK_INT >= 19 && 1 == endTimeD_Day && endTimeD.equals(endTimeD.withMillisOfDay(0));
        if (condition) {
            // One millisecond earlier falls on the last day of the previous month; matching it
            // with the start date, as for 31 Jan 09:00 to 1 Feb 00:00, returns true.
            DateTime enTimeD_kitkat_issue = new DateTime(nextEventEndTime - 1);
            int endYear = enTimeD_kitkat_issue.getYear();
            int startYear = startTimeD.getYear();
            int endMonth = enTimeD_kitkat_issue.getMonthOfYear();
            int startMonth = startTimeD.getMonthOfYear();
            int endDayofMonth = enTimeD_kitkat_issue.getDayOfMonth();
            int startDayofMonth = startTimeD.getDayOfMonth();
            return (endYear == startYear) && (endMonth == startMonth) && (endDayofMonth == startDayofMonth); 
        }
        return false;
    }
    public static boolean isKitKatCrossYearIssue(LocalDate startDate, LocalDate endDate) {
        // True on API 19 or later when the end date is 1 January of the year after the start year,
        // whatever the start date in that year.
        return Build.VERSION.SDK_INT >= 19 && 1 == endDate.dayOfYear().get() && 1 == endDate.year().get() - startDate.year().get();
    }
    public static String getKitKatIssueRegular(Context context, long nextStartTime, long nextEndTime) {
        // A regular expression matching the formatted date range, with up to two commas or spaces
        // allowed on each side.
        return "[, ]{0,2}" + DateUtils.formatDateRange(context, nextStartTime, nextEndTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH) + "[, ]{0,2}";
    }
}
