/*
 * Tests CalendarManager against a calendar provider under Robolectric. setUp inserts one calendar,
 * the event helper adds UTC events to it, and each test checks what the manager reads back:
 * occurrence lists and limits, instance lookups, event types, attendees and linked events.
 */
package com.teltario.amax.acm.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.CalendarContract;

import com.teltario.amax.acm.calendar.extend.CelebrationType;
import com.teltario.pkgservice.KnowledgeBase;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalendarManagerTest {

    private static final long HOUR = 3600000L;
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private final CalendarManager manager = CalendarManager.getInstance(RuntimeEnvironment.getApplication());
    private long calendar;

    @Before
    public void setUp() {
        KnowledgeBase.calendar();
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Calendars.ACCOUNT_NAME, "me@mail.example");
        calendar = insert(CalendarContract.Calendars.CONTENT_URI, v);
    }

    private long insert(Uri uri, ContentValues v) {
        return ContentUris.parseId(resolver.insert(uri, v));
    }

    private long event(String title, long start, String rrule) {
        ContentValues v = new ContentValues();
        v.put("calendar_id", calendar);
        v.put("title", title);
        v.put("dtstart", start);
        // A one-off event gets an end one hour later, a recurring one a one-hour duration instead,
        // as the calendar provider expects of repeating events.
        if (rrule == null) v.put("dtend", start + HOUR); else v.put("duration", "PT1H");
        v.put("rrule", rrule);
        v.put("eventTimezone", "UTC");
        return insert(CalendarContract.Events.CONTENT_URI, v);
    }

    /**
     * Joins titles with single spaces so a whole ordered result is checked as one string.
     */
    private static String titles(List<Event> events) {
        StringBuilder sb = new StringBuilder();
        for (Event e : events) sb.append(e.title).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void occurrencesComeInOrderWithinTheLimitAndForInstanceLookups() {
        // COUNT=3 gives occurrences at 10, 34 and 58 hours, and lunch at 36 hours falls between
        // the second and third, hence its third place below.
        long daily = event("standup", 10 * HOUR, "FREQ=DAILY;COUNT=3");
        event("lunch", 36 * HOUR, null);

        // A limit of 0 returns all four occurrences; a limit of 2 keeps the first two in start
        // order.
        assertEquals("standup standup lunch standup", titles(manager.findEventsWithLimit(0, 100 * HOUR, 0)));
        assertEquals("standup standup", titles(manager.findEventsWithLimit(0, 100 * HOUR, 2)));
        ContentValues period = new ContentValues();
        period.put("dtstart", 0L);
        period.put("dtend", 100 * HOUR);
        // The ContentValues form with false gives standup then lunch, so its first two results do
        // not hold the standup twice.
        assertEquals("standup lunch", titles(manager.findEventsWithLimit(period, false, 2)));
        // 34 hours is the second occurrence's start and is found; 35 hours starts no occurrence
        // and gives null.
        assertEquals(34 * HOUR, manager.findEvent(daily, 34 * HOUR).time.getStartMillis());
        assertNull(manager.findEvent(daily, 35 * HOUR));
    }

    @Test
    public void anEmptyEventTypeLeavesTheEventOrdinary() {
        long party = event("party", 10 * HOUR, null);
        ContentValues p = new ContentValues();
        p.put("event_id", party);
        p.put("name", "eventtype_id");
        p.put("value", "");
        insert(CalendarContract.ExtendedProperties.CONTENT_URI, p);

        assertEquals("party", titles(manager.findEventsWithLimit(0, 24 * HOUR, 0)));
    }

    @Test
    public void propertiesAttendeesAndOriginalsAreReadPerEvent() {
        long birthday = event("Ann", 10 * HOUR, null);
        long meeting = event("sync", 12 * HOUR, null);
        ContentValues p = new ContentValues();
        p.put("event_id", birthday);
        p.put("name", "eventtype_id");
        // The event type value 0 makes this event a birthday, as the assertions below show.
        p.put("value", "0");
        insert(CalendarContract.ExtendedProperties.CONTENT_URI, p);
        // The account's own address appears here in other letter case, and
        // findAttendeesWithoutSelf still drops it, leaving the one other attendee.
        for (String email : new String[] {"ME@mail.example", "bob@mail.example"}) {
            ContentValues a = new ContentValues();
            a.put("event_id", meeting);
            a.put("attendeeEmail", email);
            insert(CalendarContract.Attendees.CONTENT_URI, a);
        }
        ContentValues fork = new ContentValues();
        fork.put("original_id", meeting);
        fork.put("_sync_id", "s-1");
        // Points the birthday row at the meeting through original_id and gives it a sync id, which
        // getOriginal and guessSyncKey read below.
        resolver.update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, birthday), fork, null, null);

        assertEquals("Ann", titles(manager.findCelebrationEvents(0, 24 * HOUR, CelebrationType.Birthday)));
        assertEquals(0, manager.findCelebrationEvents(0, 24 * HOUR, CelebrationType.Anniversary).size());
        List<Attendee> others = manager.findAttendeesWithoutSelf(manager.findEvent(CalendarContract.Events.CONTENT_URI + "/" + meeting));
        assertEquals(1, others.size());
        assertEquals("bob@mail.example", others.get(0).email);
        assertEquals(Long.valueOf(meeting), manager.getOriginal(birthday));
        assertNull(manager.getOriginal(meeting));
        // The suffix 36000000 is 10 hours in milliseconds, the birthday's start, and the sync id
        // stored on that row comes back.
        assertEquals("s-1", manager.guessSyncKey(CalendarContract.Events.CONTENT_URI + "/" + birthday + "-36000000"));
        // Id 99 was never inserted, so only the meeting's id is kept.
        assertEquals(Arrays.asList(meeting), manager.checkEventExistence(Arrays.asList(meeting, 99L)));
    }
}
