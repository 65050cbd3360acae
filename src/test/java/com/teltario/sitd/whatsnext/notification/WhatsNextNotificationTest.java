/*
 * Covers three paths. The first is the notification posted under id 1220 as its cards are swiped,
 * tapped and cleared. The second is the stacked celebration driven by broadcasts and a peek alarm,
 * and the third is the anniversary title. Birthdays are all-day events at UTC midnight.
 * requestUpdate with the FORCE_NOTIFICATION target queues the update, and after each user action
 * runStartedServices runs CardUpdater and the notification removal service so the next card is
 * posted. shownTitle reads the posted title, or null when nothing is posted under that id.
 */
package com.teltario.sitd.whatsnext.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;

import com.teltario.pkgservice.KnowledgeBase;
import com.teltario.pkgservice.ServiceDriver;
import com.teltario.sitd.whatsnext.CardDeckActivity;
import com.teltario.sitd.whatsnext.WhatsNextSettings;
import com.teltario.sitd.whatsnext.card.CardUpdater;
import com.teltario.sitd.whatsnext.card.UpdateType;
import com.teltario.sitd.whatsnext.contentprovider.WhatsNextContentProvider;
import com.teltario.sitd.whatsnext.service.ParseIntentService;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class WhatsNextNotificationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() {
        KnowledgeBase.calendar();
        new WhatsNextSettings(app).setEnabled(true);
    }

    /**
     * A one-day all-day event, marked as a birthday.
     */
    private void birthday(String title, DateTime day) {
        KnowledgeBase.birthday(KnowledgeBase.event(title, null, day.getMillis(), day.plusDays(1).getMillis(), true));
    }

    /**
     * Runs both services in one call; every user action below is followed by this.
     */
    private void runStartedServices() throws Exception {
        ServiceDriver.run(CardUpdater.class, WhatsNextNotification.NotificationRemovalService.class);
    }

    private String shownTitle() {
        Notification shown = shadowOf(manager).getNotification(1220);
        return shown == null ? null : String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void nextCardIsPostedThenSwipedTappedAndCleared() throws Exception {
        DateTime now = DateTime.now();
        birthday("Ann", new DateTime(now.plusDays(1).toLocalDate().toDateTimeAtStartOfDay(DateTimeZone.UTC)));
        birthday("Bob", new DateTime(now.plusDays(2).toLocalDate().toDateTimeAtStartOfDay(DateTimeZone.UTC)));
        birthday("Cy", new DateTime(now.plusDays(3).toLocalDate().toDateTimeAtStartOfDay(DateTimeZone.UTC)));
        CardUpdater.requestUpdate(UpdateType.FULL_FETCH, app, CardUpdater.Target.APP, CardUpdater.Target.FORCE_NOTIFICATION);
        runStartedServices();
        // Ann, tomorrow, is the nearest of the three birthdays and is shown first.
        assertEquals("Ann's birthday", shownTitle());

        // Swiping away fires the delete intent, and the next nearest birthday takes its place.
        shadowOf(manager).getNotification(1220).deleteIntent.send();
        runStartedServices();
        assertEquals("Bob's birthday", shownTitle());

        PendingIntent tap = shadowOf(manager).getNotification(1220).contentIntent;
        // A tap opens the deck activity and also moves the notification on to the next card.
        tap.send();
        runStartedServices();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(CardDeckActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Cy's birthday", shownTitle());

        ServiceDriver.broadcast(new Intent().setClass(app,
                Class.forName("com.teltario.sitd.whatsnext.Receivers$NotificationClearButtonReceiver")));
        runStartedServices();
        assertNull(shownTitle());
        assertEquals(0, new NotificationCards(app).size());
    }

    @Test
    public void oldStackPostsACelebrationAndDropsItWhenSwiped() throws Exception {
        // A birthday today feeds the celebration path, which keeps its row in the coffee table.
        birthday("Ann", new DateTime(DateTime.now().toLocalDate().toDateTimeAtStartOfDay(DateTimeZone.UTC)));
        ServiceDriver.broadcast(new Intent("com.teltario.whatsnext.rebuild_celebration"));
        ServiceDriver.run(ParseIntentService.class);
        Uri coffee = Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI, "coffee");
        assertEquals(1, app.getContentResolver().query(coffee, null, null, null, null).getCount());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The peek alarm is not waited for: its saved intent is broadcast directly to post the
        // stacked notification.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if ("com.teltario.sitd.whatsnext.stack_notification_peek".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                ServiceDriver.broadcast(shadowOf(alarm.operation).getSavedIntent());
            }
        }
        Notification shown = shadowOf(manager).getNotification(1220);
        assertEquals("com.teltario.sitd.whatsnext.stack_notification_pop",
                shadowOf(shown.deleteIntent).getSavedIntent().getAction());

        // Swiping the stacked notification sends the pop action, which removes both the
        // notification and its coffee row.
        ServiceDriver.broadcast(shadowOf(shown.deleteIntent).getSavedIntent());
        assertNull(shadowOf(manager).getNotification(1220));
        assertEquals(0, app.getContentResolver().query(coffee, null, null, null, null).getCount());
    }

    @Test
    public void anniversaryIsPostedUnderItsTitle() throws Exception {
        DateTime day = new DateTime(DateTime.now().plusDays(1).toLocalDate().toDateTimeAtStartOfDay(DateTimeZone.UTC));
        ContentValues type = new ContentValues();
        type.put("event_id", KnowledgeBase.event("Ann", null, day.getMillis(), day.plusDays(1).getMillis(), true));
        type.put("name", "eventtype_id");
        // With the eventtype_id extended property set to 1 on the event, the same kind of all-day
        // event is titled as an anniversary.
        type.put("value", "1");
        app.getContentResolver().insert(CalendarContract.ExtendedProperties.CONTENT_URI, type);
        CardUpdater.requestUpdate(UpdateType.FULL_FETCH, app, CardUpdater.Target.APP, CardUpdater.Target.FORCE_NOTIFICATION);
        runStartedServices();
        assertEquals("Ann's anniversary", shownTitle());
    }
}
