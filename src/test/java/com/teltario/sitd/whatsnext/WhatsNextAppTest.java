/*
 * Drives the app as Robolectric starts it: each test calls the Application's onCreate itself, then
 * opens screens, sends broadcasts or fires alarms, and runs the service work they queue through
 * ServiceDriver. Two fixtures are shared by the helpers: the alarm manager shadow and the official
 * tracker's hit list. alarmOf finds an alarm by the class its pending intent targets, sent() turns
 * hits into short strings, and dailyReport uses both to fire and read one daily report. setUp
 * turns the feature on, stores the tutorial flag as false and empties hits and push topics.
 * tearDown switches both analytics services off.
 */
package com.teltario.sitd.whatsnext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;

import com.android.providers.contacts.ContactsProvider;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.gcm.GcmPubSub;
import com.teltario.amax.analytics.AnalyticsService;
import com.teltario.pkgservice.KnowledgeBase;
import com.teltario.pkgservice.ServiceDriver;
import com.teltario.sitd.whatsnext.card.CardUpdater;
import com.teltario.sitd.whatsnext.gcm.RegistrationIntentService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The app's start as Android runs it: the manifest's Application is created, then its first component. */
@RunWith(RobolectricTestRunner.class)
public class WhatsNextAppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    /**
     * Captured once per test instance, so setUp and dailyReport clear this same list rather than
     * fetching it again.
     */
    private final List<Map<String, String>> hits = GoogleAnalytics.getInstance(app).newTracker(R.xml.tracker_official_id).getHits();

    @Before
    public void setUp() {
        KnowledgeBase.calendar();
        new WhatsNextSettings(app).setEnabled(true);
        // commit, unlike apply, has finished writing when it returns, so the flag is stored before
        // any activity in the test starts.
        app.getSharedPreferences("Juice", 0).edit().putBoolean("tutorial", false).commit();
        hits.clear();
        // Topics are kept on the app's GcmPubSub instance, so they are emptied here and again in
        // tearDown; the push test counts them.
        GcmPubSub.getInstance(app).getTopics().clear();
    }

    @After
    public void tearDown() {
        AnalyticsService.setState(app, AnalyticsService.State.OFF);
        com.teltario.sitd.whatsnext.service.AnalyticsService.setEnabled(
                com.teltario.sitd.whatsnext.service.AnalyticsService.State.OFF);
        GcmPubSub.getInstance(app).getTopics().clear();
    }

    /** Opens the deck from the launcher, then the settings from its menu. */
    private void openDeckAndSettings() throws Exception {
        // The launch intent is resolved from the package manager, as the home screen would resolve
        // it, and passed to the deck activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        CardDeckActivity deck = Robolectric.buildActivity(CardDeckActivity.class, launch).setup().get();
        shadowOf(deck).clickMenuItem(R.id.action_settings);
        // The intent the menu click started is read back and used to build the settings screen, so
        // both screens have been shown before analytics runs.
        Robolectric.buildActivity(SettingActivity.class, shadowOf(deck).getNextStartedActivity()).setup();
        // Runs the work the screens queued on the app's own AnalyticsService, so the screen hits
        // are in place when the caller reads sent().
        ServiceDriver.run(com.teltario.sitd.whatsnext.service.AnalyticsService.class);
    }

    /**
     * Returns the first scheduled alarm whose saved intent names the given class as its component,
     * or null when none matches; the no-consent test relies on that null.
     */
    private ShadowAlarmManager.ScheduledAlarm alarmOf(Class<?> service) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (service.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Screen views become their screen name (&cd); every other hit becomes category/action label
     * value. For example, an event with category APP, action Quantity, label Launcher and value 1
     * gives APP/Quantity Launcher 1. An absent field prints as null, as in VIP/Quantity existing
     * null.
     */
    private List<String> sent() {
        List<String> sent = new ArrayList<String>();
        for (Map<String, String> hit : hits) {
            sent.add("screenview".equals(hit.get("&t")) ? hit.get("&cd")
                    : hit.get("&ec") + "/" + hit.get("&ea") + " " + hit.get("&el") + " " + hit.get("&ev"));
        }
        return sent;
    }

    /**
     * Sends the daily alarm's pending intent, runs the AnalyticsService it starts and returns only
     * that run's hits, because hits is cleared first. The alarm must already be scheduled, or
     * alarmOf returns null here.
     */
    private List<String> dailyReport() throws Exception {
        hits.clear();
        alarmOf(AnalyticsService.class).operation.send();
        ServiceDriver.run(AnalyticsService.class);
        return sent();
    }

    @Test
    public void allowedAnalyticsSendTheScreensAndADailyReportOfTheDevicesData() throws Exception {
        // Allows analytics through the system setting; without it, as the next test shows, nothing
        // is sent and no report alarm is set.
        Settings.System.putInt(app.getContentResolver(), "teltario_analytics_enabled", 1);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        ContentValues group = new ContentValues();
        group.put(ContactsContract.Groups.TITLE, "VIP");
        group.put(ContactsContract.Groups.DELETED, 0);
        group.put(ContactsContract.Groups.GROUP_VISIBLE, 1);
        // Creates a visible VIP group and puts contact 7 in it, so the first report can count the
        // group as existing.
        long vip = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, group));
        ContentValues member = new ContentValues();
        member.put(ContactsContract.Data.CONTACT_ID, 7);
        member.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
        member.put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, vip);
        Uri membership = app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, member);
        DateTime tomorrow = DateTime.now().plusDays(1);
        KnowledgeBase.event("Review", null, tomorrow.getMillis(), tomorrow.plusHours(1).getMillis(), false);
        KnowledgeBase.event("Trip", null, tomorrow.plusDays(9).getMillis(), tomorrow.plusDays(10).getMillis(), false);

        app.onCreate();
        // The report alarm is expected at hour 21 in the default time zone that DateTime uses.
        assertEquals(21, new DateTime(alarmOf(AnalyticsService.class).triggerAtTime).getHourOfDay());
        openDeckAndSettings();
        assertEquals(List.of("HOME_SCREEN", "SETTINGS_SCREEN"), sent());

        List<String> report = dailyReport();
        assertTrue(report.toString(), report.containsAll(List.of("APP/Quantity Launcher 1", "VIP/Quantity existing null",
                "Event/Type com.example 1")));
        // Removing the membership and reporting again right away sends nothing. Only after
        // KEY_LAST_SUBMIT is moved 26 hours back (93,600,000 ms) does the next report go out, now
        // with the VIP group counted as missing.
        app.getContentResolver().delete(membership, null, null);
        assertEquals(List.of(), dailyReport());
        app.getSharedPreferences("GA_GENERAL", Context.MODE_PRIVATE).edit()
                .putLong("KEY_LAST_SUBMIT", System.currentTimeMillis() - 26 * 3600 * 1000L).commit();
        assertTrue(dailyReport().contains("VIP/Quantity missing null"));
    }

    @Test
    public void withAnalyticsNotAllowedNothingIsSentAndNoReportIsSet() throws Exception {
        app.onCreate();
        openDeckAndSettings();
        assertEquals(List.of(), hits);
        assertEquals(null, alarmOf(AnalyticsService.class));
    }

    @Test
    public void bootPostsTheComingBirthdaysNotificationAndSetsTheRefreshAlarm() throws Exception {
        // Tomorrow's date at UTC midnight, the way an all-day calendar event is stored.
        DateTime tomorrow = DateTime.now().plusDays(1).toLocalDate().toDateTimeAtStartOfDay(DateTimeZone.UTC);
        KnowledgeBase.birthday(KnowledgeBase.event("Ann", null, tomorrow.getMillis(), tomorrow.plusDays(1).getMillis(), true));
        // A booted device runs a new process, which holds no deck yet.
        Field deck = CardUpdater.class.getDeclaredField("cardDeck");
        deck.setAccessible(true);
        // cardDeck is static, so it is cleared with a null target; the boot path must then build
        // the deck from nothing.
        deck.set(null, null);

        app.onCreate();
        // The boot broadcast queues CardUpdater; running it must post the coming birthday and set
        // its refresh alarm.
        ServiceDriver.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ServiceDriver.run(CardUpdater.class);
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1220);
        assertEquals("Ann's birthday", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertTrue(alarmOf(CardUpdater.class) != null);
    }

    @Test
    public void theFirstStartRegistersForPushAndSubscribesItsTopicsOnce() throws Exception {
        app.onCreate();
        ServiceDriver.run(RegistrationIntentService.class);
        assertTrue(app.getSharedPreferences("GCMPreferences", 0).contains("registrationComplete"));
        assertEquals(List.of("/topics/global", "/topics/en"), GcmPubSub.getInstance(app).getTopics());

        // A second start must not subscribe again: the topic list stays at two, and the stored set
        // keeps the names without the /topics/ prefix.
        app.onCreate();
        ServiceDriver.run(RegistrationIntentService.class);
        assertEquals(2, GcmPubSub.getInstance(app).getTopics().size());
        assertEquals(Set.of("global", "en"), app.getSharedPreferences("GCMPreferences", 0).getStringSet("subscribedTopics", null));
    }
}
