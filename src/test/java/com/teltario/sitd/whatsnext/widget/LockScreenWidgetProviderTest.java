/*
 * Sends widget broadcasts straight to LockScreenWidgetProvider and checks the lock-screen
 * timeline, the cover card and the refresh alarm the provider keeps. Cards are written into the
 * juice and coffee tables and a milk row is marked before a keyguard widget and a category-3 cover
 * widget are placed. The first update draws both widgets and sets a repeating one-minute alarm. An
 * update sent right after starts no service and moves the alarm about five seconds out, and
 * disabling removes the alarm.
 */
package com.teltario.sitd.whatsnext.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.teltario.pkgservice.ServiceDriver;
import com.teltario.sitd.whatsnext.R;
import com.teltario.sitd.whatsnext.contentprovider.WhatsNextContentProvider;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class LockScreenWidgetProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager awm = AppWidgetManager.getInstance(app);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private DateTimeZone defaultZone;

    @Before
    public void noonNow() {
        // a zone in which now is noon keeps the cards of the next hours on today whenever the test runs
        defaultZone = DateTimeZone.getDefault();
        // The offset is noon minus the UTC time of day: at 15:00 UTC it is 43200000 − 54000000 =
        // −10800000 ms, three hours behind UTC.
        DateTimeZone.setDefault(DateTimeZone.forOffsetMillis(
                12 * 3600 * 1000 - new DateTime(DateTimeZone.UTC).getMillisOfDay()));
    }

    @After
    public void restoreZone() {
        DateTimeZone.setDefault(defaultZone);
    }

    private void card(String table, String title, long start, int state) {
        ContentValues v = new ContentValues();
        v.put("TYPE", 3);
        v.put("TIME", start);
        v.put("END_TIME", start + 3600000);
        // EXTRA_INFO repeats the type, title and times with the given state as JSON, for a card
        // that lasts one hour.
        v.put("EXTRA_INFO", "{\"type\":3,\"title\":\"" + title + "\",\"eventTitle\":\"" + title + "\",\"startTime\":" + start
                + ",\"endTime\":" + (start + 3600000) + ",\"timezone\":\"UTC\",\"state\":" + state + "}");
        app.getContentResolver().insert(Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI, table), v);
    }

    private void send(String action, int... ids) throws Exception {
        Intent intent = new Intent(action).setComponent(new ComponentName(app, LockScreenWidgetProvider.class));
        // ids must hold at least one id; the first one also supplies the single-id extra and the
        // options sent along.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[0]);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, awm.getAppWidgetOptions(ids[0]));
        ServiceDriver.broadcast(intent);
    }

    private ShadowAlarmManager.ScheduledAlarm refreshAlarm() {
        // Reads the alarm next due without removing it, or null when none is scheduled.
        return alarms.peekNextScheduledAlarm();
    }

    @Test
    public void lockScreenShowsTheTimelineAndTheCoverCard() throws Exception {
        WidgetHost.missedVipCall();
        long now = System.currentTimeMillis();
        // Standup in 30 min 50 s and Review in 2 h 1 min give the 30mins and 2hrs rows; Launch
        // goes to the coffee table with state 8 and is shown on the cover.
        card("juice", "Standup", now + 30 * 60000 + 50000, 0);
        card("juice", "Review", now + 2 * 3600000 + 60000, 0);
        card("coffee", "Launch", now + 600000, 8);
        ContentValues shown = new ContentValues();
        shown.put("EXTRA_INFO", 1);
        // Sets EXTRA_INFO to 1 on row 1 of the milk table before the widgets are placed.
        app.getContentResolver().update(Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI, "milk"), shown, "_ID=1", null);
        int keyguard = WidgetHost.place(LockScreenWidgetProvider.class, R.layout.whatsnext_lockscreen_widget_layout,
                AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD, 400);
        int cover = WidgetHost.place(LockScreenWidgetProvider.class, R.layout.whatsnext_lockscreen_widget_layout, 3, 400);
        WidgetHost.runStartedServices();

        send(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED, keyguard);
        send(AppWidgetManager.ACTION_APPWIDGET_UPDATE, keyguard, cover);
        WidgetHost.runStartedServices();
        assertEquals(List.of("VIP information", "Now", "30mins Standup", "2hrs Review"), WidgetHost.rows(keyguard, R.id.Card_Listing_Container));
        View coverCard = shadowOf(awm).getViewFor(cover);
        assertEquals("Launch", ((TextView) coverCard.findViewById(R.id.transcover_change_body_title)).getText().toString());
        assertEquals("Now", ((TextView) coverCard.findViewById(R.id.transcover_change_header_text)).getText().toString());
        // The first update leaves a refresh repeating every 60000 ms, first due within the next
        // minute.
        assertEquals(60000, refreshAlarm().interval);
        assertTrue(refreshAlarm().triggerAtTime <= System.currentTimeMillis() + 60000);

        long sent = System.currentTimeMillis();
        send(AppWidgetManager.ACTION_APPWIDGET_UPDATE, keyguard, cover);
        // An update right after the first starts no service; instead the alarm is set to fire 5 to
        // 6 s after the update was sent.
        assertNull(shadowOf(app).getNextStartedService());
        long wait = refreshAlarm().triggerAtTime - sent;
        assertTrue(wait >= 5000 && wait < 6000);

        send(AppWidgetManager.ACTION_APPWIDGET_DISABLED, keyguard);
        // Disabling the keyguard widget leaves no alarm scheduled.
        assertNull(refreshAlarm());
    }
}
