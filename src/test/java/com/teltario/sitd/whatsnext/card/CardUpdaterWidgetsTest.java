/*
 * Checks that one full-fetch update aimed at the widget and lock-screen targets updates each
 * provider's own widgets and fills the lock-screen list. Setup enables the feature and the
 * lock-screen setting, and puts the keyguard into restricted input. It then stores one timed card
 * through the content provider and places three widgets. Started services are cleared before the
 * update, so only the work queued by requestUpdate is run.
 */
package com.teltario.sitd.whatsnext.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.teltario.pkgservice.KnowledgeBase;
import com.teltario.sitd.whatsnext.R;
import com.teltario.sitd.whatsnext.contentprovider.WhatsNextContentProvider;
import com.teltario.sitd.whatsnext.widget.LockScreenWidgetProvider;
import com.teltario.sitd.whatsnext.widget.WhatsNextWidgetProvider;
import com.teltario.sitd.whatsnext.widget.WidgetHost;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CardUpdaterWidgetsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the id array of the first APPWIDGET_UPDATE broadcast aimed at the given provider
     * class, or null if none was sent.
     */
    private int[] updatedIds(Class<?> provider) {
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(sent.getAction())
                    && sent.getComponent().getClassName().equals(provider.getName())) {
                return sent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            }
        }
        return null;
    }

    @Test
    public void widgetAndLockScreenTargetsUpdateTheirWidgets() throws Exception {
        KnowledgeBase.calendar();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.settings_enable_key), true).commit();
        Settings.System.putInt(app.getContentResolver(), "asus_lockscreen_whatsnext", 1);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        // The card starts one hour (3,600,000 ms) from now and ends an hour after that; EXTRA_INFO
        // repeats the same times.
        long start = System.currentTimeMillis() + 3600000;
        ContentValues v = new ContentValues();
        v.put("TYPE", 3);
        v.put("TIME", start);
        v.put("END_TIME", start + 3600000);
        v.put("EXTRA_INFO", "{\"type\":3,\"title\":\"Standup\",\"eventTitle\":\"Standup\",\"startTime\":" + start
                + ",\"endTime\":" + (start + 3600000) + ",\"timezone\":\"UTC\",\"state\":0}");
        app.getContentResolver().insert(Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI, "juice"), v);
        int home = WidgetHost.place(WhatsNextWidgetProvider.class, R.layout.widget_mosaico, AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN, 400);
        // This keyguard-category widget's id is not kept: the assertion below expects the home
        // provider's update to list only the home-screen widget.
        WidgetHost.place(WhatsNextWidgetProvider.class, R.layout.widget_mosaico, AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD, 400);
        int lock = WidgetHost.place(LockScreenWidgetProvider.class, R.layout.whatsnext_lockscreen_widget_layout,
                AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD, 400);
        shadowOf(app).clearStartedServices();

        CardUpdater.requestUpdate(UpdateType.FULL_FETCH, app, CardUpdater.Target.WIDGET, CardUpdater.Target.LOCKSCREEN);
        // Runs the services that requestUpdate started; the broadcasts and the alarm checked below
        // are looked for only after this.
        WidgetHost.runStartedServices();

        assertArrayEquals(new int[] {home}, updatedIds(WhatsNextWidgetProvider.class));
        assertArrayEquals(new int[] {lock}, updatedIds(LockScreenWidgetProvider.class));
        List<String> rows = WidgetHost.rows(lock, R.id.Card_Listing_Container);
        // The card is expected in the listing's second row, not its first.
        assertTrue(rows.get(1).endsWith("Standup"));
        // The refresh alarm is picked by its 5000 ms repeat interval; it must target CardUpdater
        // with TIME_PASSED as the do_fetch extra.
        Intent refresh = shadowOf(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms().stream().filter(alarm -> alarm.interval == 5000).findFirst().get().operation).getSavedIntent();
        assertEquals(CardUpdater.class.getName(), refresh.getComponent().getClassName());
        assertEquals(UpdateType.TIME_PASSED.name(), refresh.getStringExtra("do_fetch"));
    }
}
