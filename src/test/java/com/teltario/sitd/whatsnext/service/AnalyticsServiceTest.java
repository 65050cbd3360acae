/*
 * Checks that opening the deck from a posted notification is counted under
 * KEY_ACTIVITY_Notification in the GA_GENERAL preferences. The count is then sent as an APP event
 * hit labelled Notification, after which the stored count is removed. Analytics runs with the
 * debug id, so hits are read from the debug tracker, and tearDown switches it off.
 */
package com.teltario.sitd.whatsnext.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.teltario.pkgservice.KnowledgeBase;
import com.teltario.pkgservice.ServiceDriver;
import com.teltario.sitd.whatsnext.CardDeckActivity;
import com.teltario.sitd.whatsnext.R;
import com.teltario.sitd.whatsnext.card.CardUpdater;
import com.teltario.sitd.whatsnext.card.UpdateType;
import com.teltario.sitd.whatsnext.notification.WhatsNextNotification;

import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        AnalyticsService.setEnabled(AnalyticsService.State.OFF);
    }

    /** A birthday tomorrow: a card the notification shows. */
    private void birthdayTomorrow() {
        KnowledgeBase.calendar();
        // Midnight of the next UTC day, which can differ from the local tomorrow near midnight.
        DateTime start = DateTime.now(DateTimeZone.UTC).plusDays(1).withTimeAtStartOfDay();
        KnowledgeBase.birthday(KnowledgeBase.event("Ann", null, start.getMillis(), start.plusDays(1).getMillis(), true));
    }

    @Test
    public void aDeckOpenedFromTheNotificationIsCountedAndSentAsANotificationLaunch() throws Exception {
        AnalyticsService.setEnabled(AnalyticsService.State.ON_WITH_DEBUG_ID);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.settings_enable_key), true).commit();
        app.getSharedPreferences("Juice", 0).edit().putBoolean("tutorial", false).commit();
        birthdayTomorrow();
        CardUpdater.requestUpdate(UpdateType.FULL_FETCH, app, CardUpdater.Target.FORCE_NOTIFICATION);
        ServiceDriver.run(CardUpdater.class);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification is tapped; its content intent starts the deck.
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        posted.contentIntent.send();
        // The removal service the tap queued runs before the deck activity is built from the
        // intent the tap started.
        ServiceDriver.run(WhatsNextNotification.NotificationRemovalService.class);
        Robolectric.buildActivity(CardDeckActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // Running the analytics service records the notification launch as a count of 1.
        ServiceDriver.run(AnalyticsService.class);
        SharedPreferences counts = app.getSharedPreferences("GA_GENERAL", 0);
        assertEquals(1, counts.getInt("KEY_ACTIVITY_Notification", 0));

        // commitIfIntervalPassed is expected to send the stored counts here: the hit must read
        // Quantity 1, and the count key must be gone afterwards.
        AnalyticsService.commitIfIntervalPassed(app);
        ServiceDriver.run(AnalyticsService.class);
        String sent = null;
        // If several hits match, the last one wins.
        for (Map<String, String> hit : GoogleAnalytics.getInstance(app).newTracker(R.xml.tracker_debug_id).getHits()) {
            if ("APP".equals(hit.get("&ec")) && "Notification".equals(hit.get("&el"))) {
                sent = hit.get("&ea") + " " + hit.get("&ev");
            }
        }
        assertEquals("Quantity 1", sent);
        assertFalse(counts.contains("KEY_ACTIVITY_Notification"));
    }
}
