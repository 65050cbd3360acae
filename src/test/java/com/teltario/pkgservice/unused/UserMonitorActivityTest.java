/*
 * Seeds a home address and four days of home-exit geofence broadcasts at 08:00, then opens the
 * user-monitor screen and checks the profile fields and history it shows. Next it clicks the three
 * simulation buttons and checks only the broadcasts they add. Last, it enters an office address,
 * confirms the dialog, and expects the coordinate field to show that a search is under way.
 */
package com.teltario.pkgservice.unused;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.teltario.pkgservice.R;
import com.teltario.sitd.userprofile.location.LocationPreference;

import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UserMonitorActivityTest {

    /**
     * The action string used both for the broadcasts fed in and for the ones the screen sends.
     */
    private static final String LOCATION = "com.teltario.sitd.juice.location.service.JuiceLocationService";
    private final Application app = RuntimeEnvironment.getApplication();

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheProfileAndSendsSimulatedLocations() throws Exception {
        // The address is stored as "street---area". On screen it reads "[Harbour Town]1 Station
        // Road", with the area in brackets in front.
        LocationPreference.saveHomeAddress(app, 25.0456, 121.5161, "1 Station Road---Harbour Town");
        // Sends one exit from Home for each of the four days before today, at 08:00 local time.
        // The DEBUG_FAKETIME_KERKER key carries that time.
        for (int day = 4; day >= 1; day--) {
            JSONObject transition = new JSONObject().put("geofence.KEY_IDS", "Home")
                    .put("geofence.KEY_TRANSITION_TYPE", "exit")
                    .put("DEBUG_FAKETIME_KERKER", DateTime.now().minusDays(day).withTime(8, 0, 0, 0).getMillis());
            app.sendBroadcast(new Intent(LOCATION).putExtra("broadcastGetUpdateGeofence", transition.toString()));
        }
        // Delivers all four queued broadcasts before the activity reads the profile.
        shadowOf(Looper.getMainLooper()).idle();

        Activity activity = Robolectric.buildActivity(UserMonitorActivity.class,
                new Intent(app, UserMonitorActivity.class)).setup().get();

        assertEquals(" (25.0456, 121.5161)", text(activity, R.id.textViewHomeCoordinate));
        assertEquals("[Harbour Town]1 Station Road", text(activity, R.id.editHomeAddress));
        // Leaving home shows 08:00, and leaving the office shows "--" because no office
        // transitions were sent.
        assertEquals("08:00", text(activity, R.id.textViewLeavingHomeTime));
        assertEquals("--", text(activity, R.id.textViewLeavingOfficeTime));
        assertTrue(text(activity, R.id.textViewTimeConvincible).endsWith("2筆"));
        String history = text(activity, R.id.textHomeGeofenceHistory);
        assertTrue(history, history.startsWith("-----Home-----\n") && history.contains("08:00:00 exit\n"));

        // The broadcast count before the clicks, so that subList takes only the broadcasts these
        // clicks produce.
        int before = shadowOf(app).getBroadcastIntents().size();
        CreateEventActivityTest.click(activity, "Simulate location");
        CreateEventActivityTest.click(activity, "Simulate leaving home");
        CreateEventActivityTest.click(activity, "Simulate leaving office");
        List<Intent> sent = shadowOf(app).getBroadcastIntents().subList(before, shadowOf(app).getBroadcastIntents().size());
        // no office is stored, so leaving the office sends nothing
        assertEquals(2, sent.size());
        assertEquals(LOCATION, sent.get(1).getAction());
        // The second broadcast's getUpdateLocation JSON has a latitude of 25.06 within 0.011 and a
        // time later than now.
        JSONObject leaving = new JSONObject(sent.get(1).getStringExtra("getUpdateLocation"));
        assertEquals(25.06, leaving.getDouble("latitude"), 0.011);
        assertTrue(leaving.getLong("time") > System.currentTimeMillis());

        ((TextView) activity.findViewById(R.id.editOfficeAddress)).setText("9 Dock Lane");
        CreateEventActivityTest.click(activity, "Update address");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(" searching...", text(activity, R.id.textViewOfficeCoordinate));
    }
}
