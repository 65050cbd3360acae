/*
 * Models one calendar event as an immutable value built from Android calendar provider cursor
 * rows. fetchColumnIndex resolves column positions once per cursor, then create reads the current
 * row through that index, fills gaps with defaults and hands the values to the normalizing public
 * constructor, which replaces null strings, clamps negative ids and repairs empty or reversed
 * intervals. The with* methods and parseExtendedProperties never mutate; they go through a private
 * constructor that stores fields as given, so the caller must keep the returned event. Per-thread
 * caches for time zones and calendar accounts are shared by every Event built on the same thread.
 */
package com.teltario.amax.acm.calendar;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.util.LongSparseArray;

import com.teltario.amax.acm.calendar.extend.CelebrationType;
import com.teltario.amax.acm.calendar.extend.Duration;
import com.teltario.amax.acm.calendar.extend.MeetingStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Interval;

public class Event implements Commonable, Cloneable, Comparable<Event>{

    /**
     * Negative ids passed to the public constructors become -1, and -1 is the value getUri treats
     * as having no provider row.
     */
    public final long id;
    public final String title;
    public final String location;
    public final String description;

    /**
     * Start and end as instants; the public constructors repair an end that is not after the start
     * before building this.
     */
    public final Interval time;
    /**
     * Resolved from the provider's zone id string, or the device default zone when that string is
     * null or empty.
     */
    public final DateTimeZone timezone;

    public final boolean isAllDay;
    public final boolean isBusy;
    public final boolean isRecurrent;

    public final CalendarAccount account;

    public final String organizer;
    public final boolean hasAttendees;
    /**
     * Never null when built by a public constructor, which also copies the caller's list.
     */
    public final List<Reminder> reminders;
    /**
     * Never null when built by a public constructor; an absent list becomes an empty one.
     */
    public final List<Attendee> attendeesWithoutSelf;

    /**
     * -1 means no linked contact; parseExtendedProperties sets it from the contact_id property and
     * withContactId sets it directly.
     */
    public final long rawContactId;

    public final CelebrationType celebrationType;
    public final MeetingStatus meetingStatus;

    public final DumpInfo originalInfo;
    public final boolean isSwiped;

    /**
     * Convenience overload that leaves attendeesWithoutSelf empty.
     */
    public Event(long id, String title, String location, String description,
            long start, long end, String timezone, boolean isAllDay,
            boolean isBusy, boolean isRecurrent, String organizer,
            CalendarAccount account, boolean hasAttendees, List<Reminder> reminders, long rawContactId,
            CelebrationType celebrationType, int meetingStatus, DumpInfo originalInfo, boolean isSwiped) {
        this(id, title, location, description,
                start, end, timezone, isAllDay,
                isBusy, isRecurrent, organizer,
                account, hasAttendees, reminders, rawContactId,
                celebrationType, meetingStatus, originalInfo, isSwiped, null);
    }

    /**
     * Normalizing constructor: null text becomes EMPTY, negative ids become -1, a null celebration
     * type becomes Non, and a meeting status code whose lookup throws becomes Non_Meeting.
     */
    public Event(long id, String title, String location, String description,
            long start, long end, String timezone, boolean isAllDay,
            boolean isBusy, boolean isRecurrent, String organizer,
            CalendarAccount account, boolean hasAttendees, List<Reminder> reminders, long rawContactId,
            CelebrationType celebrationType, int meetingStatus, DumpInfo originalInfo, boolean isSwiped,
            List<Attendee> attendeesWithoutSelf) {
        this.id = id < 0 ? -1 : id;
        this.title = title == null ? EMPTY : title;
        this.location = location == null ? EMPTY : location;
        this.description = description == null ? EMPTY : description;

        // An end before the start is first pulled up to the start, so the next step sees a
        // zero-length span.
        if (end < start) {
            end = start;
        }
        DateTime s = new DateTime(start);
        // A zero-length span gets a one-hour end: start 1000 with end 500 becomes end 1000, then
        // 1000 + 3600000 = 3601000, which keeps Joda's Interval from rejecting an end before its
        // start.
        DateTime e = new DateTime(start >= end ? start + DateUtils.HOUR_IN_MILLIS : end);
        this.time = new Interval(s, e);

        // The cache is per thread, so no locking is needed; entries are keyed by the exact id
        // string given.
        HashMap<String, DateTimeZone> tzCache = TimezoneCache.get();
        DateTimeZone tz;
        if (timezone == null || timezone.isEmpty()) {
            tz = DateTimeZone.getDefault();
        } else {
            tz = tzCache.get(timezone);
            if (tz == null) {
                // DateTimeZone.forID throws IllegalArgumentException for an unknown id; nothing
                // here catches it, so construction fails, and create logs that and returns null.
                tz = DateTimeZone.forID(timezone);
                tzCache.put(timezone, tz);
            }
        }

        this.timezone = tz;

        this.isAllDay = isAllDay;
        this.isBusy = isBusy;
        this.isRecurrent = isRecurrent;

        this.account = account;

        this.organizer = organizer == null ? EMPTY : organizer;

        this.hasAttendees = hasAttendees;

        // The list is copied, so later changes to the caller's list do not show through.
        this.reminders = reminders == null ? Collections.<Reminder>emptyList() :
            Collections.unmodifiableList(new ArrayList<Reminder>(reminders));

        this.rawContactId = rawContactId < 0 ? -1 : rawContactId;

        this.celebrationType = celebrationType == null ? CelebrationType.Non : celebrationType;

        MeetingStatus tempMeetingStatus;
        // Any RuntimeException thrown by the lookup falls back to Non_Meeting instead of failing
        // the whole event.
        try {
            tempMeetingStatus = MeetingStatus.valueOf(meetingStatus);
        } catch (RuntimeException e1) {
            tempMeetingStatus = MeetingStatus.Non_Meeting;
        }
        this.meetingStatus = tempMeetingStatus;

        this.originalInfo = originalInfo;
        this.isSwiped = isSwiped;

        // Unlike reminders, the attendee list is wrapped rather than copied, so later changes to
        // the caller's list are visible through this field.
        this.attendeesWithoutSelf = attendeesWithoutSelf == null ? Collections.<Attendee> emptyList()
                : Collections.unmodifiableList(attendeesWithoutSelf);
    }

    /**
     * Minimal constructor for a plain timed event: device default zone, not all-day, not busy, not
     * recurrent, no account, reminders or contact, and no meeting.
     */
    public Event(long id, String title, String location, String description,
            long start, long end) {
        this(id, title, location, description,
                start, end, null, false,
                false, false, null,
                null, false, null, -1,
                null, MeetingStatus.Non_Meeting.value, null, false);
    }

    private Event(long id, String title, String location, String description,
            Interval interval, DateTimeZone tz, boolean isAllDay,
            boolean isBusy, boolean isRecurrent, CalendarAccount account,
            String organizer, boolean hasAttendees, List<Reminder> reminders, long rawContactId,
            CelebrationType celebrationType, MeetingStatus meetingStatus, DumpInfo originalInfo, boolean isSwiped) {
        this(id, title, location, description,
                interval, tz, isAllDay,
                isBusy, isRecurrent, account,
                organizer, hasAttendees, reminders, rawContactId,
                celebrationType, meetingStatus, originalInfo, isSwiped, null);
    }

    /**
     * Stores every argument as given with none of the public constructor's checks; the with*
     * methods pass the fields of an existing event, so the normalization rules hold only if the
     * one changed value already follows them.
     */
    private Event(long id, String title, String location, String description,
            Interval interval, DateTimeZone tz, boolean isAllDay,
            boolean isBusy, boolean isRecurrent, CalendarAccount account,
            String organizer, boolean hasAttendees, List<Reminder> reminders, long rawContactId,
            CelebrationType celebrationType, MeetingStatus meetingStatus, DumpInfo originalInfo, boolean isSwiped,
            List<Attendee> attendeesWithoutSelf) {
        this.id = id;
        this.title = title;
        this.location = location;
        this.description = description;

        this.time = interval;
        this.timezone = tz;

        this.isAllDay = isAllDay;
        this.isBusy = isBusy;
        this.isRecurrent = isRecurrent;

        this.account = account;

        this.organizer = organizer;

        this.hasAttendees = hasAttendees;

        this.reminders = reminders;

        this.rawContactId = rawContactId;

        this.celebrationType = celebrationType;
        this.meetingStatus = meetingStatus;

        this.originalInfo = originalInfo;
        this.isSwiped = isSwiped;

        this.attendeesWithoutSelf = attendeesWithoutSelf;
    }

    /**
     * Returns a copy with a new id; a negative id is stored as it is, not turned into -1.
     */
    public Event withId(long id) {
        return new Event(id, title, location, description,
                time, timezone, isAllDay,
                isBusy, isRecurrent, account,
                organizer, hasAttendees, reminders,
                rawContactId, celebrationType, meetingStatus, originalInfo,
                isSwiped, attendeesWithoutSelf);
    }

    /**
     * The new interval is taken as it is; the all-day flag and zone are not adjusted to match it.
     */
    public Event withTime(Interval time) {
        return new Event(id, title, location, description,
                time, timezone, isAllDay,
                isBusy, isRecurrent, account,
                organizer, hasAttendees, reminders,
                rawContactId, celebrationType, meetingStatus, originalInfo,
                isSwiped, attendeesWithoutSelf);
    }

    /**
     * Returns a copy linked to the given contact id, stored without clamping.
     */
    public Event withContactId(long contactId) {
        return new Event(id, title, location, description,
                time, timezone, isAllDay,
                isBusy, isRecurrent, account,
                organizer, hasAttendees, reminders,
                contactId, celebrationType, meetingStatus, originalInfo,
                isSwiped, attendeesWithoutSelf);
    }

    /**
     * Copies the current reminders into a new list and appends one, so this event's list is
     * untouched; duplicates are not filtered.
     */
    public Event withReminder(Reminder reminder) {
        List<Reminder> reminders = new ArrayList<Reminder>();
        reminders.addAll(this.reminders);
        reminders.add(reminder);

        return new Event(id, title, location, description,
                time, timezone, isAllDay,
                isBusy, isRecurrent, account,
                organizer, hasAttendees, reminders,
                rawContactId, celebrationType, meetingStatus, originalInfo,
                isSwiped, attendeesWithoutSelf);
    }

    /**
     * Replaces the whole reminder list with the caller's list as passed, without copying, so later
     * changes to that list show through the copy.
     */
    public Event withReminders(List<Reminder> reminders) {
        return new Event(id, title, location, description,
                time, timezone, isAllDay,
                isBusy, isRecurrent, account,
                organizer, hasAttendees, reminders,
                rawContactId, celebrationType, meetingStatus, originalInfo,
                isSwiped, attendeesWithoutSelf);
    }

    /**
     * Returns a copy carrying the contact link, celebration type and meeting status encoded in the
     * provider's extended properties; a null or empty list returns this event unchanged. The
     * values start from -1, Non and Non_Meeting rather than this event's fields, so a property
     * absent from a non-empty list resets the matching field, and isSwiped is reset to false.
     */
    public Event parseExtendedProperties(List<ExtendedProperty> extendedProperties) {
        if (extendedProperties == null || extendedProperties.isEmpty()) {
            return this;
        }

        String wnRrule = null;
        int wnRruleTag = 0;
        String wnBegin = null;
        int wnBeginTag = 0;
        String wnLocation = null;
        int wnLocationTag = 0;
        int wnModifiers = -1;

        long contactId = -1;

        CelebrationType ct = CelebrationType.Non;

        MeetingStatus ms = MeetingStatus.Non_Meeting;

        boolean isSwiped = false;

        DumpInfo dump = null;

        // Later properties with the same name overwrite earlier ones; names not matched below are
        // ignored.
        for (ExtendedProperty ep : extendedProperties) {
            if (ep.name.equals("eventtype_id")) {
                // An empty value maps to -1 and keeps the current type; 0 gives Birthday, 1 gives
                // Anniversary, other numbers keep the current type, and non-numeric text throws
                // NumberFormatException out of this method.
                switch (ep.value.isEmpty() ? -1 : Integer.valueOf(ep.value)) {
                case 0:
                    ct = CelebrationType.Birthday;
                    break;
                case 1:
                    ct = CelebrationType.Anniversary;
                    break;
                default:
                    break;
                }
            } else if (ep.name.equals("contact_id")) {
                if (ep.value.isEmpty()) {
                    contactId = -1;
                } else {
                    // Non-numeric text throws NumberFormatException, which is not caught here.
                    contactId = Long.valueOf(ep.value);
                }
            } else if (ep.name.equals("meeting_status")) {
                if (ep.value.isEmpty()) {
                    ms = MeetingStatus.Non_Meeting;
                } else {
                    // Unlike the constructor, any exception from parsing or from
                    // MeetingStatus.valueOf is not caught here and reaches the caller.
                    ms = MeetingStatus.valueOf(Integer.valueOf(ep.value).intValue());
                }
            }
        }

        if (wnBeginTag != 0 || wnLocationTag != 0 || wnModifiers != -1 || wnRruleTag != 0) {
            dump = new DumpInfo(wnBegin, wnLocation, wnModifiers, wnRrule);
        }

        // The copy keeps this event's id, time, zone, flags, account, reminders and attendees.
        return new Event(id, title, location, description,
                time, timezone, isAllDay,
                isBusy, isRecurrent, account,
                organizer, hasAttendees, reminders,
                contactId, ct, ms, dump, isSwiped, attendeesWithoutSelf);

    }

    /**
     * Builds an Event from the cursor's current row using positions from fetchColumnIndex; returns
     * null for a null or empty cursor, a null index, an unreadable start or a failing constructor.
     * Reminders, contact link, celebration type and meeting status stay at defaults here;
     * withReminders and parseExtendedProperties can add them afterwards.
     */
    public static Event create(Context context, Cursor cursor, ColumnIndex index) {
        Event ret = null;

        if (cursor != null && cursor.getCount() > 0 && index != null) {

            // Default values
            long id = 0;
            String title = null;
            String location = null;
            String description = null;
            String timezone = null;
            long start = 0;
            long end = 0;
            boolean isAllDay = false;
            boolean isRecurrent = false;
            boolean isBusy = false;
            String organizer = null;
            CalendarAccount account = null;
            boolean hasAttendees = false;
            List<Reminder> reminders = null;
            long rawContactId = -1;
            CelebrationType celebrationType = CelebrationType.Non;
            int meetingStatus = MeetingStatus.Non_Meeting.value;
            DumpInfo originalInfo = null;
            boolean isSwiped = false;

            // event_id is preferred over _id when the cursor has both; the cursor must carry one
            // of the two.
            if (index.event_id != -1) {
                id = cursor.getLong(index.event_id);
            } else {
                id = cursor.getLong(index._id);
            }

            if (index.title != -1) {
                title = cursor.getString(index.title);
            }

            if (index.event_location != -1) {
                location = cursor.getString(index.event_location);
            }

            if (index.description != -1) {
                description = cursor.getString(index.description);
            }

            if (index.event_timezone != -1) {
                timezone = cursor.getString(index.event_timezone);
            }

            try {
                // begin wins over dtstart, and start stays 0 if neither exists; a read failure
                // abandons the row and returns null.
                if (index.begin != -1) {
                    start = cursor.getLong(index.begin);
                } else if (index.dtstart != -1) {
                    start = cursor.getLong(index.dtstart);
                }
            } catch (RuntimeException e) {
                return ret;
            }

            // A non-empty duration sets the end as start plus its length and takes priority over
            // the end columns; a parse failure is logged and leaves end at 0 so those columns are
            // tried next.
            if (index.duration != -1) {
                String duration = cursor.getString(index.duration);
                if (duration != null && !duration.isEmpty()) {
                    try {
                        Duration d = new Duration();
                        d.parse(duration);
                        end = start + d.getMillis();
                    } catch (RuntimeException e) {
                        Log.e("CM Event", "illegal duration: ", e);
                    }
                }
            }

            // An end of 0 here is the marker that no duration was applied; end is preferred over
            // dtend.
            if (end == 0 ) {
                try {
                    if (index.end != -1) {
                        end = cursor.getLong(index.end);
                    } else if (index.dtend != -1) {
                        end = cursor.getLong(index.dtend);
                    }
                } catch (RuntimeException e) {
                    Log.e("CM Event", "illegal end time: ", e);
                }
            }
            // Any zero or non-positive span gets a one-hour default: start 5000 with end 5000
            // becomes end 5000 + 3600000 = 3605000.
            if (end == 0 || end <= start) {
                Log.e("CM Event", "illegal interval: " + "start = " + start + "; end = " + end);
                end = start + DateUtils.HOUR_IN_MILLIS;
            }

            if (index.all_day != -1) {
                if (cursor.getInt(index.all_day) == 1) {
                    isAllDay = true;
                } else {
                    isAllDay = false;
                }

                // All-day values are treated as UTC wall-clock times and re-expressed in the
                // device zone with the same clock reading: 00:00 UTC becomes 00:00 local, which in
                // a zone two hours ahead of UTC is 7200000 millis earlier.
                if (isAllDay) {
                    start = convertTimezone(TimeZone.getDefault().getID(), start);
                    end = convertTimezone(TimeZone.getDefault().getID(), end);
                }
            }

            if (index.rrule != -1) {
                // isNull is checked first because calling isEmpty on a null getString result would
                // throw.
                if (!cursor.isNull(index.rrule) && !cursor.getString(index.rrule).isEmpty()) {
                    isRecurrent = true;
                } else {
                    isRecurrent = false;
                }
            }

            if (index.available != -1) {
                // Only AVAILABILITY_BUSY counts as busy; free, tentative or any other value does
                // not.
                if (cursor.getInt(index.available) == CalendarContract.Events.AVAILABILITY_BUSY) {
                    isBusy = true;
                } else {
                    isBusy = false;
                }
            }

            if (index.organizer != -1) {
                organizer = cursor.getString(index.organizer);
            }

            // Accounts are cached per thread by calendar id; on a miss the account is built from
            // this same cursor row, so the first row read for a calendar defines the cached
            // account until the cache is cleared.
            if (index.calendar_id != -1) {
                long calendarId = cursor.getLong(index.calendar_id);
                LongSparseArray<CalendarAccount> realCache = AccountsCache.get();
                account = realCache.get(calendarId);
                if (account == null) {
                    ColumnIndex colIdx = CalendarAccount.fetchColumnIndex(cursor);
                    account = CalendarAccount.create(cursor, colIdx);
                    realCache.put(calendarId, account);
                }
            }

            if (index.has_attendee != -1) {
                if (cursor.getInt(index.has_attendee) == 1) {
                    hasAttendees = true;
                } else {
                    hasAttendees = false;
                }
            }

            // Constructor failures, such as an unknown zone id, are logged and yield null instead
            // of propagating.
            try {
                ret = new Event(id, title, location, description,
                        start, end, timezone, isAllDay,
                        isBusy, isRecurrent, organizer,
                        account, hasAttendees, reminders,
                        rawContactId, celebrationType, meetingStatus, originalInfo,
                        isSwiped);
            } catch (RuntimeException e) {
                Log.e("CM Event", "Inconsistent event! possible caused by abnormal test data", e);
            }
        }

        return ret;
    }

    /**
     * Looks up each column name once; Cursor.getColumnIndex returns -1 for an absent column, and
     * that -1 is what create tests before every read. Returns null for a null or empty cursor, and
     * create then returns null as well.
     */
    public static ColumnIndex fetchColumnIndex(Cursor cursor) {
        ColumnIndex ret = null;

        if (cursor != null && cursor.getCount() > 0) {
            int id = cursor.getColumnIndex("_id");
            int event_id = cursor.getColumnIndex("event_id");
            int title = cursor.getColumnIndex("title");
            int event_location = cursor.getColumnIndex("eventLocation");
            int description = cursor.getColumnIndex("description");
            int dtstart = cursor.getColumnIndex("dtstart");
            int dtend = cursor.getColumnIndex("dtend");
            int begin = cursor.getColumnIndex("begin");
            int end = cursor.getColumnIndex("end");
            int duration = cursor.getColumnIndex("duration");
            int event_timezone = cursor.getColumnIndex("eventTimezone");
            int all_day = cursor.getColumnIndex("allDay");
            int rrule = cursor.getColumnIndex("rrule");
            int availability = cursor.getColumnIndex("availability");
            int calendar_id = cursor.getColumnIndex("calendar_id");
            int organizer = cursor.getColumnIndex("organizer");
            int has_attendee = cursor.getColumnIndex("hasAttendeeData");
            int has_reminder = cursor.getColumnIndex("hasAlarm");
            int hasExtendedProperty = cursor.getColumnIndex("hasExtendedProperties");

            ret = ColumnIndex.createEvent(id, event_id, title, event_location,
                    description, event_timezone, all_day, dtstart, dtend, begin,
                    end, duration, rrule, availability, organizer, calendar_id,
                    has_attendee, has_reminder, hasExtendedProperty);
        }

        return ret;
    }

    /**
     * Treats utcTime as a UTC wall-clock time and returns the instant with the same clock reading
     * in zone to.
     */
    public static long convertTimezone(String to, long utcTime) {
        return convertTimezone("UTC", to, utcTime);
    }

    /**
     * set fills android.text.format.Time's wall-clock fields as seen in from, switching timezone
     * keeps those fields, and normalize(true) recomputes millis for them in to while ignoring the
     * DST flag. A null or empty zone on either side returns time unchanged.
     */
    public static long convertTimezone(String from, String to, long time) {
        if (from != null && !from.isEmpty() && to != null && !to.isEmpty()) {
            Time wt = new Time();
            wt.timezone = from;
            wt.set(time);
            wt.timezone = to;
            return wt.normalize(true);
        } else {
            return time;
        }
    }

    /**
     * True only when the meeting status's numeric value is 7.
     */
    public boolean isCanceled() {
        return this.meetingStatus.value == 7;
    }

    /**
     * Hashes only id and time, the same fields equals compares; (int)(id ^ (id >>> 32)) folds the
     * 64-bit id into an int.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (id ^ (id >>> 32));
        result = prime * result + ((time == null) ? 0 : time.hashCode());
        return result;
    }

    /**
     * Equality uses only id and interval; title, zone, flags and lists are ignored, so an edited
     * copy with the same id and time equals the original.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Event other = (Event) obj;
        if (id != other.id)
            return false;
        if (time == null) {
            if (other.time != null)
                return false;
        } else if (!time.equals(other.time))
            return false;
        return true;
    }

    /**
     * Shallow copy from Object.clone; the clone shares the same lists, account and other field
     * objects.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Orders by start instant, earliest first; on equal starts the flag comparison is reversed so
     * all-day events come first: this all-day and another timed gives false.compareTo(true) = -1.
     * Distinct events with the same start and flag compare as 0.
     */
    @Override
    public int compareTo(Event another) {
        // TODO should consider of org.joda.time.DateTimeComparator
        if (time.getStart().isBefore(another.time.getStartMillis())) {
            return -1;
        } else if (time.getStart().isAfter(another.time.getStartMillis())) {
            return 1;
        } else {
            return ((Boolean) another.isAllDay).compareTo(isAllDay);
        }
    }

    /**
     * An id of -1 gives EMPTY; otherwise the provider's Events content URI with the id appended,
     * so id 42 gives CONTENT_URI followed by "/42".
     */
    public String getUri() {
        return id == -1 ? EMPTY : (CalendarContract.Events.CONTENT_URI + "/" + (id == -1 ? EMPTY : id));
    }

    @Override
    public String toString() {
        return "Event [id=" + id + ", title=" + title + ", location=" + location + ", description="
                + description + ", time=" + time + ", timezone=" + timezone + ", isAllDay="
                + isAllDay + ", isBusy=" + isBusy + ", isRecurrent=" + isRecurrent + ", account="
                + account + ", organizer=" + organizer + ", hasAttendees=" + hasAttendees + ", reminders="
                + reminders + ", attendeesWithoutSelf=" + attendeesWithoutSelf + ", rawContactId="
                + rawContactId + ", celebrationType=" + celebrationType + ", meetingStatus=" + meetingStatus
                + ", originalInfo=" + originalInfo + ", isSwiped=" + isSwiped + "]";
    }


    /**
     * Per-thread cache of calendar accounts keyed by calendar id, filled by create; each thread
     * starts with an empty array and nothing here evicts entries.
     */
    static final ThreadLocal<LongSparseArray<CalendarAccount>> AccountsCache =
        new ThreadLocal<LongSparseArray<CalendarAccount>>() {
            @Override
            public LongSparseArray<CalendarAccount> initialValue() {
                return new LongSparseArray<CalendarAccount>();
            }
    };

    /**
     * Per-thread cache of resolved time zones keyed by the raw id string, filled by the public
     * constructor so a repeated id skips DateTimeZone.forID.
     */
    static final ThreadLocal<HashMap<String, DateTimeZone>> TimezoneCache =
        new ThreadLocal<HashMap<String, DateTimeZone>>() {
            @Override
            protected HashMap<String, DateTimeZone> initialValue() {
                return new HashMap<String, DateTimeZone>();
            }
    };

}
