/*
 * Checks that a user away from an upcoming meeting is reported. A local GeocoderServer answers
 * from baidu-places.txt, and its URL is stored in the baidu_geocoder_url preference. The test
 * inserts a calendar, an event 20 minutes ahead with a street address, and an attendee. It sets
 * the device's last network fix to other coordinates, sends FIND_LATE_EVENT, and waits for
 * EVENT_LOCATION_MISMATCHED naming the event's URI.
 */
package com.teltario.pkgservice.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;

import com.baidu.geocoder.GeocoderServer;
import com.teltario.pkgservice.KnowledgeBase;
import com.teltario.pkgservice.ServiceDriver;
import com.teltario.sitd.juice.location.service.JuiceLocationServiceTest;

import java.util.List;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class CalendarMonitorTest {

    /**
     * Created inside the test and stopped in tearDown. If the test fails before it is assigned,
     * the field is still null when tearDown calls stop.
     */
    private GeocoderServer geocoder;

    @After
    public void tearDown() throws Exception {
        geocoder.stop();
        // Runs after every test, together with stopping the geocoder server.
        JuiceLocationServiceTest.forgetBaiduClient();
    }

    @Test
    public void userFarFromTheNextMeetingIsReported() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        geocoder = new GeocoderServer(getClass().getResourceAsStream("/baidu-places.txt"));
        // commit() writes synchronously, so the geocoder URL is stored before any broadcast is
        // sent.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("baidu_geocoder_url", geocoder.url()).commit();
        KnowledgeBase.calendar();
        ContentResolver resolver = app.getContentResolver();
        ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, "me@mail.example");
        ContentValues event = new ContentValues();
        // The event's CALENDAR_ID is the id parsed from the URI that the calendar insert returns,
        // which ties the event to that account.
        event.put(CalendarContract.Events.CALENDAR_ID, ContentUris.parseId(resolver.insert(CalendarContract.Calendars.CONTENT_URI, calendar)));
        event.put(CalendarContract.Events.TITLE, "Review");
        event.put(CalendarContract.Events.EVENT_LOCATION, "台北市信義路五段7號");
        // The event starts 20 minutes from now and lasts 3600000 ms.
        long start = DateTime.now().plusMinutes(20).getMillis();
        event.put(CalendarContract.Events.DTSTART, start);
        event.put(CalendarContract.Events.DTEND, start + 3600000);
        long id = ContentUris.parseId(resolver.insert(CalendarContract.Events.CONTENT_URI, event));
        ContentValues attendee = new ContentValues();
        // The attendee row is linked to the event through the event's parsed id.
        attendee.put(CalendarContract.Attendees.EVENT_ID, id);
        attendee.put(CalendarContract.Attendees.ATTENDEE_EMAIL, "bob@mail.example");
        resolver.insert(CalendarContract.Attendees.CONTENT_URI, attendee);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Both providers are enabled, but only the network provider is given a last known
        // location.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location kaohsiung = new Location(LocationManager.NETWORK_PROVIDER);
        kaohsiung.setLatitude(22.6130);
        kaohsiung.setLongitude(120.3040);
        kaohsiung.setAccuracy(50);
        kaohsiung.setTime(System.currentTimeMillis());
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, kaohsiung);
        // Registered before the trigger broadcast so the report cannot be missed.
        List<Intent> mismatched = KnowledgeBase.listen("com.teltario.sitd.pkg.EVENT_LOCATION_MISMATCHED");

        app.sendBroadcast(new Intent("com.teltario.pkgservice.location.FIND_LATE_EVENT"));
        // app.sendBroadcast only queues the trigger, and driveUntil runs the work until the
        // mismatch broadcast arrives.
        ServiceDriver.driveUntil(mismatched);

        assertEquals(CalendarContract.Events.CONTENT_URI + "/" + id, mismatched.get(0).getStringExtra("event"));
    }
}
