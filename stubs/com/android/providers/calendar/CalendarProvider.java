/*
 * Serves calendars, events and their child tables from the shared SQLite store. Events are read
 * through a view joined to their calendar, and instances are rebuilt from events for each queried
 * window.
 */
package com.android.providers.calendar;

import android.database.Cursor;
import android.net.Uri;

import com.android.providers.TableProvider;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Android's calendar provider (authority com.android.calendar), which the test host
 * does not have. The tables carry the CalendarContract columns the app reads; events are read
 * with their calendar's columns, as Android joins them, and instances/when/BEGIN/END expands each
 * event from dtstart, dtend or duration, and an rrule's FREQ, INTERVAL, COUNT and UNTIL (no BYxxx
 * parts, no exceptions).
 */
public class CalendarProvider extends TableProvider {

    private static final String CALENDAR_COLUMNS = "account_name, account_type, calendar_displayName, "
            + "calendar_access_level, visible, ownerAccount";

    @Override
    public boolean onCreate() {
        super.onCreate();
        declare("calendars", CALENDAR_COLUMNS.split(", "));
        declare("events", "calendar_id", "title", "eventLocation", "description", "dtstart", "dtend",
                "duration", "eventTimezone", "allDay", "rrule", "availability", "organizer",
                "hasAttendeeData", "hasAlarm", "hasExtendedProperties", "original_id", "_sync_id",
                "selfAttendeeStatus");
        declare("attendees", "event_id", "attendeeName", "attendeeEmail", "attendeeRelationship",
                "attendeeType", "attendeeStatus");
        declare("extendedproperties", "event_id", "name", "value");
        declare("reminders", "event_id", "minutes", "method");
        db.execSQL("CREATE VIEW view_events AS SELECT events.*, " + CALENDAR_COLUMNS
                + " FROM events LEFT JOIN calendars ON events.calendar_id = calendars._id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> segments = uri.getPathSegments();
        if (segments.get(0).equals("events")) {
            return query("view_events", uri, projection, withId(uri, selection), selectionArgs, sortOrder);
        }
        if (segments.get(0).equals("instances") && segments.size() == 4) {
            long from = Long.parseLong(segments.get(2));
            long to = Long.parseLong(segments.get(3));
            expand(from, to);
            String window = "\"begin\" <= " + to + " AND \"end\" >= " + from;
            return query("instances", uri, projection,
                    selection == null ? window : window + " AND (" + selection + ")", selectionArgs, sortOrder);
        }
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    /** Refills the table instances with every occurrence that starts by {@code to}. */
    private void expand(long from, long to) {
        db.execSQL("DROP TABLE IF EXISTS instances");
        // Instances here carry only begin, end and event_id, not Android's startDay, endDay,
        // startMinute and endMinute, and this path adds no columns, so a projection naming those
        // finds no such column.
        db.execSQL("CREATE TABLE instances AS SELECT *, _id AS event_id, CAST(0 AS NUMERIC) AS \"begin\", CAST(0 AS NUMERIC) AS \"end\""
                + " FROM view_events WHERE 0");
        Cursor c = db.rawQuery("SELECT _id, dtstart, dtend, duration, rrule, eventTimezone, allDay"
                + " FROM events WHERE dtstart <= ?", new String[] {String.valueOf(to)});
        try {
            while (c.moveToNext()) {
                long start = c.getLong(1);
                long length = c.isNull(2) ? durationMillis(c.getString(3)) : c.getLong(2) - start;
                Map<String, String> rule = parseRule(c.getString(4));
                TimeZone zone = c.getInt(6) == 1 || c.isNull(5) ? TimeZone.getTimeZone("UTC")
                        : TimeZone.getTimeZone(c.getString(5));
                Calendar base = Calendar.getInstance(zone);
                base.setTimeInMillis(start);
                int interval = rule.containsKey("INTERVAL") ? Integer.parseInt(rule.get("INTERVAL")) : 1;
                int count = rule.containsKey("COUNT") ? Integer.parseInt(rule.get("COUNT")) : Integer.MAX_VALUE;
                long until = rule.containsKey("UNTIL") ? parseUntil(rule.get("UNTIL")) : Long.MAX_VALUE;
                Integer field = fieldOf(rule.get("FREQ"));
                for (int n = 0; n < count; n++) {
                    Calendar t = (Calendar) base.clone();
                    if (n > 0) {
                        if (field == null) break;
                        // Each occurrence is added to the first start, not to the one before it,
                        // so a monthly rule from 31 January gives 28 or 29 February and then 31
                        // March. Android, following RFC recurrence, skips the months that lack
                        // that day instead.
                        t.add(field, n * interval);
                    }
                    long begin = t.getTimeInMillis();
                    if (begin > to || begin > until) break;
                    if (begin + length >= from) {
                        db.execSQL("INSERT INTO instances SELECT *, _id, ?, ? FROM view_events WHERE _id = ?",
                                new Object[] {begin, begin + length, c.getLong(0)});
                    }
                }
            }
        } finally {
            c.close();
        }
    }

    private static Integer fieldOf(String freq) {
        if ("DAILY".equals(freq)) return Calendar.DAY_OF_MONTH;
        if ("WEEKLY".equals(freq)) return Calendar.WEEK_OF_YEAR;
        if ("MONTHLY".equals(freq)) return Calendar.MONTH;
        if ("YEARLY".equals(freq)) return Calendar.YEAR;
        return null;
    }

    private static Map<String, String> parseRule(String rrule) {
        Map<String, String> ret = new HashMap<String, String>();
        if (rrule != null) {
            for (String part : rrule.split(";")) {
                String[] pair = part.split("=", 2);
                if (pair.length == 2) ret.put(pair[0].trim().toUpperCase(), pair[1].trim());
            }
        }
        return ret;
    }

    private static long parseUntil(String until) {
        SimpleDateFormat format = new SimpleDateFormat(until.length() > 8 ? "yyyyMMdd'T'HHmmss" : "yyyyMMdd");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(until).getTime();
        } catch (ParseException e) {
            return Long.MAX_VALUE;
        }
    }

    /** RFC 2445 durations such as P1D, PT1H30M or P3600S. */
    private static long durationMillis(String duration) {
        long ret = 0;
        if (duration != null) {
            Matcher m = Pattern.compile("(\\d+)([WDHMS])").matcher(duration);
            while (m.find()) {
                long n = Long.parseLong(m.group(1));
                switch (m.group(2).charAt(0)) {
                    case 'W': ret += n * 7 * 86400000L; break;
                    case 'D': ret += n * 86400000L; break;
                    case 'H': ret += n * 3600000L; break;
                    case 'M': ret += n * 60000L; break;
                    default: ret += n * 1000L; break;
                }
            }
        }
        return ret;
    }
}
