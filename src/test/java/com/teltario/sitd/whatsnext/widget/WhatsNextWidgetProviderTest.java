/*
 * Drives one home-screen widget of WhatsNextWidgetProvider through its update, visibility,
 * options, delete and disable broadcasts under Robolectric, and checks the views and intents that
 * result. Cards go in through the app's content provider. WidgetHost places the widget, delivers
 * the broadcasts and runs the services they start, and each click is read back as the activity it
 * started. The single test depends on its order: the reload recorder and the VIP badge are set
 * before placing, and deletion is checked before disabling so the alarm count can go from one to
 * zero.
 */
package com.teltario.sitd.whatsnext.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.pkgservice.ServiceDriver;
import com.teltario.sitd.whatsnext.CardDeckActivity;
import com.teltario.sitd.whatsnext.R;
import com.teltario.sitd.whatsnext.SettingActivity;
import com.teltario.sitd.whatsnext.contentprovider.WhatsNextContentProvider;
import com.teltario.sitd.whatsnext.service.AnalyticsService;
import com.teltario.sitd.whatsnext.service.WhatsNextService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class WhatsNextWidgetProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager awm = AppWidgetManager.getInstance(app);
    /**
     * Table URI that card inserts into and the test later clears with one delete.
     */
    private final Uri juice = Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI, "juice");

    /**
     * Inserts a type 3 card lasting one hour (3600000 ms), and repeats its title and times as JSON
     * in EXTRA_INFO; for example, start = now + 1800000 gives an END_TIME of now + 5400000. The
     * title is pasted into the JSON unescaped, so it must hold no quotes or backslashes.
     */
    private void card(String title, long start) {
        ContentValues v = new ContentValues();
        v.put("TYPE", 3);
        v.put("TIME", start);
        v.put("END_TIME", start + 3600000);
        v.put("EXTRA_INFO", "{\"type\":3,\"title\":\"" + title + "\",\"eventTitle\":\"" + title + "\",\"startTime\":" + start
                + ",\"endTime\":" + (start + 3600000) + ",\"timezone\":\"UTC\",\"state\":0}");
        app.getContentResolver().insert(juice, v);
    }

    /**
     * Carries the id both singly and as a one-element ids array, plus the options place stored, so
     * each AppWidgetManager action finds the extra it reads. runStartedServices then runs the
     * services started meanwhile and any broadcasts they send, so the views are final when this
     * returns.
     */
    private void send(String action, int id) throws Exception {
        Intent intent = new Intent(action).setComponent(new ComponentName(app, WhatsNextWidgetProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id});
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, awm.getAppWidgetOptions(id));
        ServiceDriver.broadcast(intent);
        WidgetHost.runStartedServices();
    }

    /**
     * getNextStartedActivity consumes the entry, so each click is checked once, and a click that
     * starts nothing gives null.
     */
    private Intent click(View view) {
        view.performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Counts only alarms whose PendingIntent targets WhatsNextService, so other alarms the app
     * sets don't change the result.
     */
    private int refreshAlarms() {
        int count = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (WhatsNextService.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void homeWidgetListsTheCardsAndOpensTheDeck() throws Exception {
        // Must run before any update so every notifyAppWidgetViewDataChanged call lands in
        // WidgetHost.reloaded.
        WidgetHost.recordListReloads();
        WidgetHost.missedVipCall();
        // Starts 30 minutes (1800000 ms) from now.
        card("Standup", System.currentTimeMillis() + 1800000);
        // The category and the 400 dp height go into the options bundle that send passes along.
        int id = WidgetHost.place(WhatsNextWidgetProvider.class, R.layout.widget_mosaico, AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN, 400);
        send(AppWidgetManager.ACTION_APPWIDGET_UPDATE, id);

        View widget = shadowOf(awm).getViewFor(id);
        TextView vipCall = widget.findViewById(R.id.vip_infobar_phone);
        assertEquals("VIP", vipCall.getText().toString());
        // Only the contacts package has a badge, so the SMS bar stays hidden while the phone bar
        // shows.
        assertEquals(View.GONE, widget.findViewById(R.id.vip_infobar_sms).getVisibility());
        assertEquals("android.intent.action.ASUS_ENTER_CALL_LOG", click(vipCall).getAction());
        Intent deck = click(widget.findViewById(R.id.chevron));
        assertEquals(CardDeckActivity.class.getName(), deck.getComponent().getClassName());
        assertEquals(0, deck.getIntExtra("com.teltario.sitd.whatsnextwidget.ITEM_INDEX", -1));

        ListView list = widget.findViewById(R.id.widget_listview);
        // Binds the list service as a host would, with the widget id, so the factory serves this
        // widget.
        Intent bind = new Intent(app, WhatsNextWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        WidgetHost.fill(list, Robolectric.buildService(WhatsNextWidgetService.class, bind).create().get().onGetViewFactory(bind));
        // The card sits at list position 1, yet its click opens deck index 0, so list positions
        // and deck indexes are offset by the row before it.
        View row = list.getChildAt(1);
        assertEquals("Standup", ((TextView) row.findViewById(R.id.text_title)).getText().toString());
        list.performItemClick(row, 1, 1);
        Intent tap = shadowOf(app).getNextStartedActivity();
        // The click intent is resolved through the package manager rather than read from
        // getComponent, so the check holds however the intent names its target.
        assertEquals(CardDeckActivity.class.getName(), app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
        assertEquals(0, tap.getIntExtra("com.teltario.sitd.whatsnextwidget.ITEM_INDEX", -1));

        // Clears earlier reloads so that only the visibility broadcast counts: it must reload
        // exactly this widget's list once and start AnalyticsService.
        WidgetHost.reloaded.clear();
        ServiceDriver.broadcast(new Intent("appwidget.action.APPWIDGET_VISIBILITY_CHANGED")
                .putExtra("appWidgetVisibility", true).putExtra("appWidgetId", id));
        assertEquals(List.of(id + ":" + R.id.widget_listview), WidgetHost.reloaded);
        assertEquals(AnalyticsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // With every card deleted, the no-content text stays hidden and the VIP badge shows,
        // because the missed call is still there.
        app.getContentResolver().delete(juice, null, null);
        send(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED, id);
        widget = shadowOf(awm).getViewFor(id);
        assertEquals(View.GONE, widget.findViewById(R.id.no_content_textview).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_vip_badge_layout).getVisibility());

        // With ENABLE_ALL off in the pkg preferences, a click on the whole widget opens
        // SettingActivity.
        app.getSharedPreferences("pkg", 0).edit().putBoolean("ENABLE_ALL", false).commit();
        send(AppWidgetManager.ACTION_APPWIDGET_UPDATE, id);
        widget = shadowOf(awm).getViewFor(id);
        assertEquals(SettingActivity.class.getName(), click(widget.findViewById(R.id.widget_layout)).getComponent().getClassName());

        // Plants a per-widget key so the delete can be seen to remove it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("WIDGET_TRANSPARENT_BG_ID_" + id, 51).commit();
        send(AppWidgetManager.ACTION_APPWIDGET_DELETED, id);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("WIDGET_TRANSPARENT_BG_ID_" + id));
        // Deleting one widget leaves one WhatsNextService alarm; only ACTION_APPWIDGET_DISABLED,
        // which Android sends when the last widget goes, cancels it.
        assertEquals(1, refreshAlarms());
        send(AppWidgetManager.ACTION_APPWIDGET_DISABLED, id);
        assertEquals(0, refreshAlarms());
    }
}
