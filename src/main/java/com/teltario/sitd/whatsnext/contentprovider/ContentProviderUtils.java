/*
 * Builds SQL clause fragments for queries against the provider's tables, and empties a table
 * through the content resolver. The WithoutAnd methods start a where clause, while their partners
 * put " AND " before the same condition so it can be appended to an existing clause. The LIMIT
 * strings go at the end of a statement.
 */
package com.teltario.sitd.whatsnext.contentprovider;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.teltario.pkgservice.calendar.CalendarSyncer;

import java.util.Calendar;

import org.joda.time.DateTime;

public class ContentProviderUtils {
    private static int totalEventRestrictCount = 350;
    /**
     * Concatenated once, when the class is initialized, from the count above.
     */
    public static String totalEventRestrict = " LIMIT " + totalEventRestrictCount;
    public static int daysRestrictCount = 7;

    public static String getEventRestricByCount(int count) {
        return " LIMIT " + count;
    }

    public static String sevenDaysRestrict(Context context) {
        return " AND " + sevenDaysRestrictWithoutAnd(context);
    }

    public static String sevenDaysRestrictWithoutAnd(Context context) {
        // Keeps rows whose TIME is below the fetch boundary that CalendarSyncer reports for this
        // context.
        return "TIME<" + CalendarSyncer.getWhatsNextFetchBoundary(context);
    }

    public static String todayExcludedRestrict() {
        // Both bounds are local midnights in Joda's default zone. At 15:00 on some day they are
        // that day's 00:00 and the next day's 00:00, so the clause keeps rows that start before
        // today or from tomorrow on.
        long startOfToday = DateTime.now().withMillisOfDay(0).getMillis();
        long startOfTomrrow = DateTime.now().plusDays(1).withMillisOfDay(0).getMillis();
        return " AND (TIME<" + startOfToday + " OR TIME>=" + startOfTomrrow + ")";
    }

    public static String deleteRecordRestrict() {
        return " AND " + deleteRecordRestrictWithoutAnd();
    }

    public static String deleteRecordRestrictWithoutAnd() {
        return "DEL_RECORD IS NOT 1";
    }

    public static String fullEventRestrict(Context context) {
        long now = Calendar.getInstance().getTimeInMillis();
        // Keeps rows that have not ended yet (END_TIME at or after now, in epoch milliseconds) and
        // that start before the fetch boundary.
        return "END_TIME>=" + now + sevenDaysRestrict(context);
    }

    /**
     * Empties a table of the app's provider: marked deleted (DEL_RECORD 1), so that its rows are
     * not offered again, or removed.
     */
    public static void clearTable(Context context, String table, boolean markDeleted) {
        Uri uri = Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI, table);
        if (markDeleted) {
            ContentValues values = new ContentValues();
            values.put("DEL_RECORD", 1);
            // A null selection sets DEL_RECORD on every row of the table.
            context.getContentResolver().update(uri, values, null, null);
        } else {
            context.getContentResolver().delete(uri, null, null);
        }
    }
}
