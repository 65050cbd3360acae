package com.teltario.sitd.whatsnext.card.calendar;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.teltario.sitd.whatsnext.Logger;

import java.util.ArrayList;
import java.util.List;

public class EarlyAlarmFinder {
    /**
     * Never null once the constructor has run, since findEarlyAlarm always returns a value.
     */
    private volatile Long earliestAlarm;
    private boolean useAlarmDb = true;

    public EarlyAlarmFinder(Context context) {
        updateEarliestAlarm(context);
    }

    public Long getEarliestAlarm() {
        return earliestAlarm;
    }

    public void updateEarliestAlarm(Context context) {
        // 9 hours after midnight
        earliestAlarm = findEarlyAlarm(context, 32400000L);
    }

    /**
     * Returns the time of day (millis after midnight) of the earliest enabled
     * alarm if it is not later than the given limit, otherwise 6:30.
     */
    private Long findEarlyAlarm(Context context, long duration) {
        // 23400000 ms is 6.5 h after midnight, i.e. 6:30. It is kept when there is no enabled
        // alarm, the earliest one is later than the limit, or the alarm provider has been turned
        // off.
        long earlyAlarm = 23400000L;
        if (useAlarmDb) {
            List<Long> alarms = queryAlarms(context, 1);
            // Only the first row is checked because rows come sorted by hour, then minutes. The
            // limit is inclusive, so an alarm at exactly 9:00 (32400000) is used.
            if (!alarms.isEmpty() && (alarms.get(0) <= duration)) {
                earlyAlarm = alarms.get(0);
            }
        }
        return earlyAlarm;
    }

    /**
     * Queries the enabled alarms, earliest first.
     *
     * @param context
     * @param limit maximum number of alarms, or no limit if not positive.
     * @return the alarm times of day in millis after midnight, or empty if no
     * such alarms found.
     */
    private List<Long> queryAlarms(Context context, int limit) {
        String where = ClockAlarmField.enabled.toString() + "=?";
        String[] whereArgs = { "1" };
        // The LIMIT clause rides on the sort order string, so it must stay at the end after ASC.
        String orderBy = ClockAlarmField.hour.toString() + ", "
                + ClockAlarmField.minutes.toString() + " ASC"
                + ((limit > 0) ? (" LIMIT " + limit)
                        : "");
        List<Long> alarmList = new ArrayList<Long>();
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(Uri.parse("content://com.teltario.deskclock/alarm"),
                    null, where, whereArgs, orderBy);
        } catch (SecurityException e) {
            Logger.error(context, "no support for alarm db", e);
            // After the first refusal every later update skips the query and yields 6:30.
            useAlarmDb = false;
        }
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    int hour = cursor
                            .getInt(cursor.getColumnIndex(ClockAlarmField.hour.toString()));
                    // Example: hour 7, minutes 15 gives 15 * 60000 + 7 * 3600000 = 26100000.
                    long alarmInMillis = cursor.getInt(
                            cursor.getColumnIndex(ClockAlarmField.minutes.toString())) * 60000L
                            + hour * 3600000L;
                    alarmList.add(alarmInMillis);
                }
            } finally {
                cursor.close();
            }
        }
        return alarmList;
    }
}
