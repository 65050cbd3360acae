package com.teltario.amax.acm.calendar;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.amax.acm.calendar.extend.CelebrationType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * The app's access to Android's calendar provider. Event lists come from Instances (one Event per
 * occurrence, sorted by begin) with their extended properties applied; single events come from
 * Events. A fail-fast instance throws CursorAcquisitionException where the provider gives no
 * cursor; the other returns empty results.
 */
public class CalendarManager {

    private final Context context;
    private final boolean failFast;

    private CalendarManager(Context context, boolean failFast) {
        this.context = context;
        this.failFast = failFast;
    }

    public static CalendarManager getInstance(Context context) {
        return new CalendarManager(context, false);
    }

    public static CalendarManager getFailFastInstance(Context context) {
        return new CalendarManager(context, true);
    }

    private Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, args, sortOrder);
        } catch (RuntimeException e) {
            if (failFast) {
                throw new CursorAcquisitionException(e);
            }
            Log.e("CalendarManager", "query failed: " + uri, e);
        }
        if (cursor == null && failFast) {
            throw new CursorAcquisitionException(new IllegalStateException("no cursor for " + uri));
        }
        return cursor;
    }

    /** "?,?,?" for an IN clause of n values. */
    private static String placeholders(int n) {
        return TextUtils.join(",", Collections.nCopies(n, "?"));
    }

    private static String[] toArgs(Collection<Long> ids) {
        String[] ret = new String[ids.size()];
        int i = 0;
        for (Long id : ids) {
            ret[i++] = String.valueOf(id);
        }
        return ret;
    }

    /** The event id of ".../events/42", or of an instance URI ".../events/42-1500"; -1 if none. */
    private static long eventId(String uri) {
        try {
            return ContentUris.parseId(Uri.parse(uri.split("-")[0]));
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private List<Event> readEvents(Cursor cursor, int limit) {
        List<Event> ret = new ArrayList<Event>();
        if (cursor == null) {
            return ret;
        }
        try {
            ColumnIndex index = Event.fetchColumnIndex(cursor);
            while ((limit <= 0 || ret.size() < limit) && cursor.moveToNext()) {
                Event event = Event.create(context, cursor, index);
                if (event != null) {
                    ret.add(event);
                }
            }
        } finally {
            cursor.close();
        }
        return withExtendedProperties(ret);
    }

    private List<Event> withExtendedProperties(List<Event> events) {
        if (events.isEmpty()) {
            return events;
        }
        LinkedHashSet<Long> ids = new LinkedHashSet<Long>();
        for (Event e : events) {
            ids.add(e.id);
        }
        Map<Long, List<ExtendedProperty>> properties = new HashMap<Long, List<ExtendedProperty>>();
        Cursor c = query(CalendarContract.ExtendedProperties.CONTENT_URI, null,
                "event_id IN (" + placeholders(ids.size()) + ")", toArgs(ids), null);
        if (c != null) {
            try {
                ColumnIndex index = ExtendedProperty.fetchColumnIndex(c);
                while (c.moveToNext()) {
                    ExtendedProperty p = ExtendedProperty.create(c, index);
                    if (!properties.containsKey(p.eventId)) {
                        properties.put(p.eventId, new ArrayList<ExtendedProperty>());
                    }
                    properties.get(p.eventId).add(p);
                }
            } finally {
                c.close();
            }
        }
        List<Event> ret = new ArrayList<Event>(events.size());
        for (Event e : events) {
            ret.add(e.parseExtendedProperties(properties.get(e.id)));
        }
        return ret;
    }

    private List<Event> findInstances(long begin, long end, String selection, String[] args,
            boolean forward, int limit) {
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, begin);
        ContentUris.appendId(builder, end);
        return readEvents(query(builder.build(), null, selection, args,
                CalendarContract.Instances.BEGIN + (forward ? " ASC" : " DESC")), limit);
    }

    private Cursor queryEvent(long id, String[] projection) {
        return query(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id), projection, null, null, null);
    }

    /** The event of an Events URI, or null. */
    public Event findEvent(String uri) {
        long id = eventId(uri);
        if (id < 0) {
            return null;
        }
        List<Event> events = readEvents(queryEvent(id, null), 1);
        return events.isEmpty() ? null : events.get(0);
    }

    /** The occurrence of event {@code id} that begins at {@code begin}, or null. */
    public Event findEvent(long id, long begin) {
        List<Event> events = findInstances(begin, begin + 1, "event_id=? AND begin=?",
                new String[] {String.valueOf(id), String.valueOf(begin)}, true, 1);
        return events.isEmpty() ? null : events.get(0);
    }

    /** The occurrences between {@code dtstart} and {@code dtend} of the values. */
    public List<Event> findEvents(ContentValues period) {
        return findEventsWithLimit(period, true, 0);
    }

    /** At most {@code limit} occurrences (0: all), the earliest first, or the latest when not forward. */
    public List<Event> findEventsWithLimit(ContentValues period, boolean forward, int limit) {
        return findInstances(period.getAsLong(CalendarContract.Events.DTSTART),
                period.getAsLong(CalendarContract.Events.DTEND), null, null, forward, limit);
    }

    public List<Event> findEventsWithLimit(long start, long end, int limit) {
        return findInstances(start, end, null, null, true, limit);
    }

    public List<Event> findCelebrationEvents(long start, long end) {
        List<Event> ret = new ArrayList<Event>();
        for (Event e : findEventsWithLimit(start, end, 0)) {
            if (e.celebrationType != CelebrationType.Non) {
                ret.add(e);
            }
        }
        return ret;
    }

    public List<Event> findCelebrationEvents(long start, long end, CelebrationType type) {
        List<Event> ret = new ArrayList<Event>();
        for (Event e : findCelebrationEvents(start, end)) {
            if (e.celebrationType == type) {
                ret.add(e);
            }
        }
        return ret;
    }

    /**
     * The attendees of each event that has some, leaving out the one whose address is the event's
     * account; events with none are absent.
     */
    public Map<Long, List<Attendee>> findAttendeesWithoutSelf(List<Event> events) {
        Map<Long, List<Attendee>> ret = new HashMap<Long, List<Attendee>>();
        for (Event e : events) {
            List<Attendee> attendees = findAttendeesWithoutSelf(e);
            if (!attendees.isEmpty()) {
                ret.put(e.id, attendees);
            }
        }
        return ret;
    }

    public List<Attendee> findAttendeesWithoutSelf(Event event) {
        List<Attendee> ret = new ArrayList<Attendee>();
        Cursor c = query(CalendarContract.Attendees.CONTENT_URI, null, "event_id=?",
                new String[] {String.valueOf(event.id)}, null);
        if (c != null) {
            try {
                ColumnIndex index = Attendee.fetchColumnIndex(c);
                while (c.moveToNext()) {
                    Attendee a = Attendee.create(c, index);
                    if (event.account == null || !a.email.equalsIgnoreCase(event.account.accountName)) {
                        ret.add(a);
                    }
                }
            } finally {
                c.close();
            }
        }
        return ret;
    }

    public List<CalendarAccount> getAccounts() {
        List<CalendarAccount> ret = new ArrayList<CalendarAccount>();
        Cursor c = query(CalendarContract.Calendars.CONTENT_URI, null, null, null, null);
        if (c != null) {
            try {
                ColumnIndex index = CalendarAccount.fetchColumnIndex(c);
                while (c.moveToNext()) {
                    ret.add(CalendarAccount.create(c, index));
                }
            } finally {
                c.close();
            }
        }
        return ret;
    }

    /** The recurring event that event {@code id} is an exception of, or null. */
    public Long getOriginal(long id) {
        return getOriginals(Collections.singletonList(id)).get(id);
    }

    public Map<Long, Long> getOriginals(List<Long> ids) {
        Map<Long, Long> ret = new HashMap<Long, Long>();
        if (ids.isEmpty()) {
            return ret;
        }
        Cursor c = query(CalendarContract.Events.CONTENT_URI, new String[] {"_id", "original_id"},
                "original_id IS NOT NULL AND _id IN (" + placeholders(ids.size()) + ")", toArgs(ids), null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    ret.put(c.getLong(0), c.getLong(1));
                }
            } finally {
                c.close();
            }
        }
        return ret;
    }

    /** The ids that still stand in the calendar, in the given order. */
    public List<Long> checkEventExistence(List<Long> ids) {
        List<Long> ret = new ArrayList<Long>();
        HashMap<Long, String> found = queryColumn(ids, "_id");
        for (Long id : ids) {
            if (found.containsKey(id)) {
                ret.add(id);
            }
        }
        return ret;
    }

    /** The sync id that the event keeps across local ids, or null when it has none. */
    public String guessSyncKey(String uri) {
        return getSyncId(Collections.singletonList(eventId(uri))).get(eventId(uri));
    }

    public HashMap<Long, String> getSyncId(Collection<Long> ids) {
        return queryColumn(ids, "_sync_id");
    }

    /** Event id to the column's value, for the events whose value is set. */
    private HashMap<Long, String> queryColumn(Collection<Long> ids, String column) {
        HashMap<Long, String> ret = new HashMap<Long, String>();
        if (ids.isEmpty()) {
            return ret;
        }
        Cursor c = query(CalendarContract.Events.CONTENT_URI, new String[] {"_id", column},
                "_id IN (" + placeholders(ids.size()) + ")", toArgs(ids), null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    if (!c.isNull(1)) {
                        ret.put(c.getLong(0), c.getString(1));
                    }
                }
            } finally {
                c.close();
            }
        }
        return ret;
    }

    /** The event's time zone id, or null. */
    public String getTimeZone(String uri) {
        long id = eventId(uri);
        return id < 0 ? null : queryColumn(Collections.singletonList(id), "eventTimezone").get(id);
    }

    /** Writes the values to the event whose id is {@code _id}. */
    public int updateEvent(ContentValues values) {
        ContentValues v = new ContentValues(values);
        long id = v.getAsLong("_id");
        v.remove("_id");
        return context.getContentResolver().update(
                ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id), v, null, null);
    }

    /** Inserts the event (into its account's calendar, else the first one) and returns it with its id. */
    public Event createEvent(Event event) {
        ContentValues v = new ContentValues();
        v.put("title", event.title);
        v.put("eventLocation", event.location);
        v.put("description", event.description);
        v.put("dtstart", event.time.getStartMillis());
        v.put("dtend", event.time.getEndMillis());
        v.put("eventTimezone", event.timezone.getID());
        v.put("allDay", event.isAllDay ? 1 : 0);
        List<CalendarAccount> accounts = event.account != null
                ? Collections.singletonList(event.account) : getAccounts();
        if (!accounts.isEmpty()) {
            v.put("calendar_id", accounts.get(0).id);
        }
        Uri uri = context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, v);
        return event.withId(ContentUris.parseId(uri));
    }

    /** Account type to the number of occurrences between the two times. */
    public HashMap<String, Integer> clusterAccountType(long start, long end) {
        HashMap<String, Integer> ret = new HashMap<String, Integer>();
        for (Event e : findEventsWithLimit(start, end, 0)) {
            String type = e.account == null ? Commonable.EMPTY : e.account.type;
            Integer n = ret.get(type);
            ret.put(type, n == null ? 1 : n + 1);
        }
        return ret;
    }
}
