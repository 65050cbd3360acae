/*
 * Presses the event-creation screen's three buttons against the calendar prepared by
 * KnowledgeBase.calendar(). It checks the eight rows written, the last service start, and the
 * final toast. click finds a view by its label, and UserMonitorActivityTest reuses it.
 */
package com.teltario.pkgservice.unused;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.EditText;

import com.teltario.pkgservice.KnowledgeBase;
import com.teltario.pkgservice.R;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CreateEventActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * findViewsWithText matches views whose text contains the label, ignoring case, and the first
     * match is clicked. If nothing matches, get(0) throws IndexOutOfBoundsException.
     */
    static void click(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    @Test
    public void buttonsWriteTestEventsIntoTheCalendar() throws Exception {
        KnowledgeBase.calendar();
        Activity activity = Robolectric.buildActivity(CreateEventActivity.class,
                new Intent(app, CreateEventActivity.class)).setup().get();
        ((EditText) activity.findViewById(R.id.editTexteLocation)).setText("Harbour Hall");
        // Taken before any click so that the start times can be compared with it.
        long now = System.currentTimeMillis();

        click(activity, "Create one");
        click(activity, "Create multi");
        click(activity, "Initialize");
        // Advances the main looper clock by 3 seconds, so posted and delayed work from the three
        // buttons runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        Cursor c = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[] {"_id", "title", "eventLocation", "dtstart"}, null, null, "_id");
        // Rows are ordered by _id. The first row has the title "one event " with a trailing space
        // and starts at least 60000 ms after now. Row 4 is "Multi event 3" with location "Harbour
        // Hall03", which adds a two-digit number. The last row starts before now.
        assertEquals(8, c.getCount());
        c.moveToFirst();
        assertEquals("one event ", c.getString(1));
        assertEquals("Harbour Hall", c.getString(2));
        assertTrue(c.getLong(3) >= now + 60000);
        c.moveToPosition(4);
        assertEquals("Multi event 3", c.getString(1));
        assertEquals("Harbour Hall03", c.getString(2));
        c.moveToLast();
        long lastId = c.getLong(0);
        assertTrue(c.getLong(3) < now);
        c.close();

        // the new events' URIs go to the knowledge base's service, with the fixed coordinates
        Intent pushed = null;
        // Drains the started-service queue and keeps only the last intent. The shadow returns null
        // when the queue is empty, which ends the loop.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            pushed = i;
        }
        assertEquals("com.teltario.sitd.juice.location.service.JuiceLocationService", pushed.getAction());
        assertEquals("content://com.android.calendar/events/" + lastId, pushed.getStringExtra("event"));
        // Compared with a 1e-9 tolerance, because the value is a double read back from the intent.
        assertEquals(25.0461, pushed.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals("Finish!", ShadowToast.getTextOfLatestToast());
    }
}
