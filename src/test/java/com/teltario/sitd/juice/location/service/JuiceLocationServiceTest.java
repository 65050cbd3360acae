/*
 * Drives the location service under Robolectric through its two request paths and checks the JSON
 * it broadcasts under "getUpdateLocation". Each test starts the service with start code 1 and
 * reads the first result from the list that KnowledgeBase.listen fills. It then delivers start
 * code 3 and expects a second outcome and a self-stop. With the gms package installed the fix
 * comes from a simulated GPS update; without it, the fix comes from the network provider's last
 * known location, and the ending start is fired by an alarm the service sets. The two static
 * client fields are cleared after each test so that no client carries into the next.
 */
package com.teltario.sitd.juice.location.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.teltario.pkgservice.KnowledgeBase;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class JuiceLocationServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /**
     * Builds a fix whose only varying part is the latitude, so an assertion on latitude shows
     * which fix reached the broadcast; longitude, the 30 m accuracy and a current timestamp stay
     * fixed.
     */
    private static Location fix(String provider, double latitude) {
        Location l = new Location(provider);
        l.setLatitude(latitude);
        l.setLongitude(121.5);
        l.setAccuracy(30);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    @After
    public void tearDown() throws Exception {
        forgetBaiduClient();
    }

    /** Drops the Baidu client the service keeps in static fields, so that it does not outlive the test. */
    public static void forgetBaiduClient() throws Exception {
        for (String name : new String[] {"baiduLocation", "baiduLocationClient"}) {
            Field field = JuiceLocationService.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * Every start intent carries its code as the "startCode" extra; these tests use 1 to begin a
     * request and 3 to end it.
     */
    private static Intent start(int code) {
        return new Intent(RuntimeEnvironment.getApplication(), JuiceLocationService.class).putExtra("startCode", code);
    }

    @Test
    public void googlePathSendsOneFixAtThePriorityThenTheLastOnTimeout() throws Exception {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // Registering this package with the shadow package manager selects the GPS-update path
        // here; the other test leaves it out.
        shadowOf(app.getPackageManager()).installPackage(gms);
        // Listening before the service is created means no result is missed; results are appended
        // in arrival order, so index 1 below is the second one.
        List<Intent> results = KnowledgeBase.listen(JuiceLocationService.class.getName());
        ServiceController<JuiceLocationService> service = Robolectric.buildService(JuiceLocationService.class).create();

        service.withIntent(start(1).putExtra("accurancy", 100)).startCommand(0, 1);
        // Idling the main looper runs the service's queued main-thread work before the fix is
        // simulated, so the fix has a registered listener to reach.
        shadowOf(Looper.getMainLooper()).idle();
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 25.1));
        JSONObject first = new JSONObject(KnowledgeBase.await(results).getStringExtra("getUpdateLocation"));
        assertEquals(25.1, first.getDouble("latitude"), 1e-9);
        assertEquals(LocationManager.GPS_PROVIDER, first.getString("provider"));
        // The first fix is reported with "content" false; the result sent on start code 3 has it
        // true.
        assertFalse(first.getBoolean("content"));

        // Start code 3 ends the request: the service sends a second result and stops itself.
        service.withIntent(start(3)).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject last = new JSONObject(results.get(1).getStringExtra("getUpdateLocation"));
        assertTrue(last.getBoolean("content"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void baiduPathSendsTheClientsFixAndStopsOnItsTimer() throws Exception {
        // No gms package is installed here, and the fix is served as the network provider's last
        // known location at latitude 31.2 rather than simulated.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 31.2));
        List<Intent> results = KnowledgeBase.listen(JuiceLocationService.class.getName());
        ServiceController<JuiceLocationService> service = Robolectric.buildService(JuiceLocationService.class).create();

        service.withIntent(start(1)).startCommand(0, 1);
        JSONObject first = new JSONObject(KnowledgeBase.await(results).getStringExtra("getUpdateLocation"));
        assertEquals(31.2, first.getDouble("latitude"), 1e-9);

        ShadowAlarmManager.ScheduledAlarm timer = alarms.getNextScheduledAlarm();
        // The service schedules its stop about 20 seconds out; the 1000 ms delta absorbs the time
        // spent between scheduling and this check.
        assertEquals(20000, timer.triggerAtTime - System.currentTimeMillis(), 1000);
        // Firing the alarm's PendingIntent records a service start; other services may have been
        // started too, so the loop skips recorded intents until it finds one aimed at this
        // service.
        timer.operation.send();
        Intent stop = shadowOf(app).getNextStartedService();
        while (!stop.getComponent().getClassName().equals(JuiceLocationService.class.getName())) {
            stop = shadowOf(app).getNextStartedService();
        }
        assertEquals(3, stop.getIntExtra("startCode", 0));
        // The recorded intent is fed into the running service by hand, because Robolectric only
        // records started-service intents and does not deliver them.
        service.withIntent(stop).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
