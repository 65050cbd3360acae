package com.teltario.sitd.userprofile.location;

import java.util.Calendar;

/**
 * Office hours as the location profile counts them: Monday to Friday, 09:00 to 18:00 local time.
 */
public class WorkHourUtil {

    public static boolean isWorkDay(long timeInMillis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeInMillis);
        int day = c.get(Calendar.DAY_OF_WEEK);
        return day != Calendar.SATURDAY && day != Calendar.SUNDAY;
    }

    public static boolean isWorkHour(long timeInMillis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeInMillis);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        return isWorkDay(timeInMillis) && hour >= 9 && hour < 18;
    }
}
