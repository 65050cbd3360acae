/*
 * Clicks through the developer screen's buttons against a running knowledge base. The test first
 * stores a calendar event triple that carries a location literal. It then covers coordinate
 * lookup, showing and purging a hotspot, the debug e-mail, fake transitions, the location-rewrite
 * toggle and menu navigation. Several buttons finish on worker threads, so await idles the main
 * looper until their results are posted. tearDown stops the geocoder server and the knowledge
 * base, then calls quietProfileProvider.
 */
package com.teltario.pkgservice.unused;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.geocoder.GeocoderServer;
import com.teltario.pentagram.Triple;
import com.teltario.pentagram.Update;
import com.teltario.pkgservice.KnowledgeBase;
import com.teltario.pkgservice.PkgService;
import com.teltario.pkgservice.R;
import com.teltario.pkgservice.location.LocationUtils;
import com.teltario.sitd.userprofile.timing.TimingPreference;
import com.teltario.sitd.userprofile.timing.TimingPreference.Direction;
import com.teltario.sitd.userprofile.timing.TimingPreference.Place;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoordTestActivityTest {

    /**
     * The namespace that the class and property names in the seeded triples are appended to.
     */
    private static final String SCHEMA = "http://echo.teltario.com/pkg/schema#";
    private final Application app = RuntimeEnvironment.getApplication();
    private GeocoderServer geocoder;

    @After
    public void tearDown() throws Exception {
        geocoder.stop();
        KnowledgeBase.stop();
        KnowledgeBase.quietProfileProvider();
    }

    /** Runs the main looper until the screen's worker threads have posted what {@code done} waits for. */
    private static void await(Callable<Boolean> done) throws Exception {
        // Polls at most 1200 times with a 50 ms sleep between polls, about 60 seconds in total.
        // Each round idles the main looper so that posted UI updates run. If the condition is
        // still false at the end, the final assertion fails.
        for (int i = 0; i < 1200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    @Test
    public void developerButtonsWorkOnTheKnowledgeBase() throws Exception {
        geocoder = new GeocoderServer(getClass().getResourceAsStream("/baidu-places.txt"));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("baidu_geocoder_url", geocoder.url()).commit();
        final PkgService service = KnowledgeBase.start();
        String event = "content://com.android.calendar/events/7";
        // Adds two triples for one event URI. One gives its type, CalendarEvent. The other gives
        // hasLocation as the DATATYPE literal "Harbour Gym".
        service.getKBService().doUpdate(Update.createAdd(Arrays.asList(new Triple(event, SCHEMA + "CalendarEvent"),
                new Triple(event, SCHEMA + "hasLocation", "Harbour Gym", Triple.Type.DATATYPE))));
        final Activity activity = Robolectric.buildActivity(CoordTestActivity.class,
                new Intent(app, CoordTestActivity.class)).setup().get();
        final TextView info = (TextView) activity.findViewById(R.id.edittext_info);
        final Button rewrite = (Button) activity.findViewById(R.id.btnRewriteLoc);
        // The starting label shows that rewriting is off before the toggle is pressed.
        assertEquals("enable rewrite", rewrite.getText().toString());

        shadowOf(activity).clickMenuItem(R.id.menuJoinTest2);
        ((TextView) activity.findViewById(R.id.edittext_eventuri)).setText(event);
        activity.findViewById(R.id.button_get_coord_info).performClick();
        await(() -> info.getText().toString().contains("Latitude"));
        // The output must begin with a BEFORE block that holds the stored location string,
        // followed by an AFTER block. The latitude reported there is 0.0.
        assertTrue(info.getText().toString().startsWith("BEFORE: \nLocation string = Harbour Gym\n\nAFTER: \n"));
        assertTrue(info.getText().toString().contains("Latitude = 0.0\n"));

        activity.findViewById(R.id.button_show_hotspot).performClick();
        // The hotspot shown is index 0, the first one created in this knowledge base.
        await(() -> info.getText().toString().startsWith("Hotspot URI: http://echo.teltario.com/pkg/resource/hotspot/0"));
        activity.findViewById(R.id.button_purge_hotspot).performClick();
        // Purging is complete once LocationUtils reports no hotspots.
        await(() -> service.getLocationUtils().getHotspots().isEmpty());

        activity.findViewById(R.id.btnSendDebugEmail).performClick();
        // The mail intent is started from a worker, so the test waits until an activity start is
        // queued. It then checks for ACTION_SEND and its first recipient.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("tester@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // the fake transitions reach the timing monitor, which learns the 08:00 departure from home
        activity.findViewById(R.id.btnFakeTransitions).performClick();
        // A single idle is enough here. The departure learned for HOME must fall at hour 8.
        shadowOf(Looper.getMainLooper()).idle();
        long leaving = TimingPreference.loadProfile(app, Place.HOME, Direction.DEPARTURE).getTime();
        assertEquals(8, new DateTime(leaving).getHourOfDay());

        rewrite.performClick();
        // The label flips to "disable rewrite" once the toggle takes effect. After that,
        // willRewriteLocation is true and the latest broadcast carries the everyday-alarm action.
        await(() -> rewrite.getText().toString().equals("disable rewrite"));
        assertTrue(LocationUtils.willRewriteLocation(app));
        assertEquals("com.teltario.pkgservice.alarm.action_everyday_alarm",
                shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());

        shadowOf(activity).clickMenuItem(R.id.menuJoinTest1);
        // The other menu item opens UserMonitorActivity.
        assertEquals(UserMonitorActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
