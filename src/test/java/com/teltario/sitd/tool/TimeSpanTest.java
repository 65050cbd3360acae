/*
 * Checks which CountDownUnit TimeSpan.create picks for a span in seconds and a target time, and
 * how formatCount and formatUnit render it. The default Joda zone is shifted before each test so
 * that local time is noon, and restored afterwards.
 */
package com.teltario.sitd.tool;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.teltario.sitd.tool.TimeFormatUtil.CountDownUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimeSpanTest {

    private DateTimeZone defaultZone;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void noonNow() {
        // a zone in which now is noon keeps "later today" on today whenever the test runs
        defaultZone = DateTimeZone.getDefault();
        // The offset is 12 h minus the UTC millis of the day: at 15:00 UTC that is -3 h, which
        // puts local time at 12:00. The result always lies between -12 h and +12 h.
        DateTimeZone.setDefault(DateTimeZone.forOffsetMillis(
                12 * 3600 * 1000 - new DateTime(DateTimeZone.UTC).getMillisOfDay()));
    }

    @After
    public void restoreZone() {
        DateTimeZone.setDefault(defaultZone);
    }

    @Test
    public void countDownTextByRange() {
        // "soon" is one minute ahead and serves as the target in the hour and minute cases, so
        // only the span varies between them.
        long soon = System.currentTimeMillis() + 60 * 1000L;

        // 2 h 20 min is 8,400 s; it counts in hours and shows "2.5", while 2 h 50 min shows "3".
        TimeSpan halfHour = TimeSpan.create(2 * 3600 + 20 * 60, soon);
        assertEquals(CountDownUnit.HOUR, halfHour.unit);
        assertEquals("2.5", halfHour.formatCount());
        assertEquals("hr", halfHour.formatUnit(soon, context));

        assertEquals("3", TimeSpan.create(2 * 3600 + 50 * 60, soon).formatCount());

        // 150 s, two and a half minutes, counts in minutes and shows "2".
        TimeSpan minutes = TimeSpan.create(150, soon);
        assertEquals(CountDownUnit.MINUTE, minutes.unit);
        assertEquals("2", minutes.formatCount());
        assertEquals("min", minutes.formatUnit(soon, context));

        // A span 30 s ahead and a span 60 s past both count as NOW.
        assertEquals(CountDownUnit.NOW, TimeSpan.create(30, soon).unit);
        assertEquals(CountDownUnit.NOW, TimeSpan.create(-60, System.currentTimeMillis() - 60 * 1000L).unit);

        DateTime later = DateTime.now().plusDays(3);
        // Three days ahead counts by date: the count is the day of the month and the unit is the
        // short month name in upper case, asserted against the English form.
        TimeSpan date = TimeSpan.create(3 * 24 * 3600, later.getMillis());
        assertEquals(CountDownUnit.DATE, date.unit);
        assertEquals(String.valueOf(later.getDayOfMonth()), date.formatCount());
        assertEquals(later.toString("MMM", java.util.Locale.ENGLISH).toUpperCase(java.util.Locale.ENGLISH),
                date.formatUnit(later.getMillis(), context));
    }
}
