/*
 * Drives the app's receivers as the system would and records which deck updates they ask for.
 * updatesFor sends a broadcast through ServiceDriver, idles the main looper and then drains the
 * services the receivers started. A CalendarChangeService start is run by hand, and each
 * CardUpdater start becomes a fetch type plus its targets. The test first checks that
 * disableReceivers and enableReceivers flip a receiver's enabled state, then expects exactly one
 * update per broadcast.
 */
package com.teltario.sitd.whatsnext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.teltario.pkgservice.KnowledgeBase;
import com.teltario.pkgservice.ServiceDriver;
import com.teltario.sitd.whatsnext.card.CardUpdater;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The deck updates (type and targets) that a system broadcast asks CardUpdater for. */
    private List<String> updatesFor(Intent broadcast) throws Exception {
        ServiceDriver.broadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> updates = new ArrayList<String>();
        Intent next;
        // getNextStartedService hands out one queued start at a time, and the loop keeps reading
        // after CalendarChangeService has run, so a start it queues is still recorded.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            String started = next.getComponent().getClassName();
            if (started.equals(Receivers$CalendarChangeService.class.getName())) {
                // Nothing in the test starts this service through the framework, so its handler is
                // called directly with the same intent.
                Robolectric.buildService(Receivers$CalendarChangeService.class, next).create().get().handleNonNullIntent(next);
            } else if (started.equals(CardUpdater.class.getName())) {
                // Formats the fetch type followed by the bracketed targets, e.g. a time change
                // gives TIME_SET[APP, WIDGET, LOCKSCREEN].
                updates.add(next.getStringExtra("do_fetch") + Arrays.toString(CardUpdater.Target.fromBundle(next.getExtras())));
            }
        }
        return updates;
    }

    @Test
    public void receiversFollowTheSwitchAndAskForTheirDeckUpdates() throws Exception {
        PackageManager pm = app.getPackageManager();
        ComponentName timeChanged = new ComponentName(app, Receivers$TimeChangedReceiver.class);
        Receivers.disableReceivers(app);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(timeChanged));
        Receivers.enableReceivers(app);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(timeChanged));
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_ON)));

        // The app is switched on and calendar data is set up before any broadcast, and each
        // broadcast below is expected to yield exactly one update request.
        new WhatsNextSettings(app).setEnabled(true);
        KnowledgeBase.calendar();
        assertEquals(List.of("TIME_SET[APP, WIDGET, LOCKSCREEN]"), updatesFor(new Intent(Intent.ACTION_TIME_CHANGED)));
        assertEquals(List.of("LATE[APP, WIDGET, LOCKSCREEN]"),
                updatesFor(new Intent("com.teltario.sitd.pkg.EVENT_LOCATION_MISMATCHED").putExtra("event", "e")));
        // Of the five broadcasts, only the weather one is expected to add FORCE_NOTIFICATION to
        // the targets.
        assertEquals(List.of("WEATHER[APP, WIDGET, LOCKSCREEN, FORCE_NOTIFICATION]"),
                updatesFor(new Intent("com.teltario.sitd.whatsnext.weatherupdate")));
        assertEquals(List.of("VIP[APP, WIDGET, LOCKSCREEN]"), updatesFor(new Intent("com.teltario.vip_update")));
        assertEquals(List.of("CALENDAR[APP, WIDGET, LOCKSCREEN]"), updatesFor(
                new Intent(Intent.ACTION_PROVIDER_CHANGED, Uri.parse("content://com.android.calendar"))));
    }
}
