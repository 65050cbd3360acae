/*
 * Feeds transitions for the "Office" geofence to TimingMonitor and checks what it learns about
 * office departures. The checks cover the per-day history, the profile time, the confidence flag
 * and the row exposed through the location provider. Transitions arrive as JSON under the
 * "broadcastGetUpdateGeofence" extra, either straight to onReceive or in a broadcast whose action
 * is the location service's class name. A stop-monitor broadcast then marks monitoring as
 * finished.
 */
package com.teltario.sitd.userprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.teltario.pkgservice.KnowledgeBase;
import com.teltario.sitd.userprofile.location.LocationPreference;
import com.teltario.sitd.userprofile.timing.TimeProfile;
import com.teltario.sitd.userprofile.timing.TimingMonitor;
import com.teltario.sitd.userprofile.timing.TimingPreference;
import com.teltario.sitd.userprofile.timing.TimingPreference.Direction;
import com.teltario.sitd.userprofile.timing.TimingPreference.Place;

import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MonitorTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        KnowledgeBase.quietProfileProvider();
    }

    @Test
    public void officeTransitionsAreLearnedInATurkishLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // Case conversion in a Turkish locale maps 'i' and 'I' to dotted and dotless forms, so a
        // default-locale case change of "exit" or "Office" differs from English; one recorded
        // departure shows the transition was still understood.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            JSONObject transition = new JSONObject().put("geofence.KEY_IDS", "Office")
                    .put("geofence.KEY_TRANSITION_TYPE", "exit");
            new TimingMonitor().onReceive(app, new Intent().putExtra("broadcastGetUpdateGeofence", transition.toString()));
        } finally {
            // Locale.setDefault is JVM-wide, so the old locale is restored in finally even if
            // onReceive throws.
            Locale.setDefault(locale);
        }
        assertEquals(1, TimingPreference.loadHistoryMap(app, Place.OFFICE, Direction.DEPARTURE).size());
    }

    @Test
    public void officeDeparturesBecomeTheProfileAndTheHistory() throws Exception {
        // Four departures at 18:00 on the four previous days, oldest first; DEBUG_FAKETIME_KERKER
        // carries each one's time in millis.
        for (int day = 4; day >= 1; day--) {
            JSONObject transition = new JSONObject().put("geofence.KEY_IDS", "Office")
                    .put("geofence.KEY_TRANSITION_TYPE", "exit")
                    .put("DEBUG_FAKETIME_KERKER", DateTime.now().minusDays(day).withTime(18, 0, 0, 0).getMillis());
            app.sendBroadcast(new Intent("com.teltario.sitd.juice.location.service.JuiceLocationService")
                    .putExtra("broadcastGetUpdateGeofence", transition.toString()));
        }
        // sendBroadcast only queues delivery; idling the main looper runs the receivers for all
        // four broadcasts.
        shadowOf(Looper.getMainLooper()).idle();

        TimeProfile profile = TimingPreference.loadProfile(app, Place.OFFICE, Direction.DEPARTURE);
        assertEquals(18, new DateTime(profile.getTime()).getHourOfDay());
        // After four departures at the same hour, the profile time is 18:00 and is marked
        // confident.
        assertTrue(TimingPreference.loadConfident(app, Place.OFFICE, Direction.DEPARTURE));
        List<TimeProfile> today = TimingPreference.loadHistoryMap(app, Place.OFFICE, Direction.DEPARTURE).lastEntry().getValue();
        // The history map's last entry holds the latest day, and its first profile carries the
        // office's typeCode.
        assertEquals(Place.OFFICE.typeCode, today.get(0).getType());

        Uri entry = Uri.parse("content://com.teltario.pkgservice.locationprovider/single-entry");
        // The selection is the place name "OFFICE". DEPARTURE_TIME comes back as millis of the
        // day, 18 × 3600000 = 64,800,000, and DEPARTURE_HISTORY as a JSON array with one item per
        // departure.
        Cursor c = app.getContentResolver().query(entry, new String[] {"DEPARTURE_TIME", "DEPARTURE_HISTORY"}, "OFFICE", null, null);
        c.moveToFirst();
        assertEquals(18 * 3600000L, c.getLong(0));
        assertEquals(4, new JSONArray(c.getString(1)).length());
        c.close();

        app.sendBroadcast(new Intent("com.teltario.userprofile.location.ACTION_STOP_MONITOR"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LocationPreference.loadMonitorFinished(app));
    }
}
