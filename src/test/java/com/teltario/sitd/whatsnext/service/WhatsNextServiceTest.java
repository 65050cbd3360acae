/*
 * Checks that starting WhatsNextService while the screen is on and the keyguard is up reloads only
 * the home widget's list and redraws the lock-screen widget from the stored cards. One type-3 card
 * is inserted straight into the juice table, both widgets are placed with WidgetHost, and the
 * service start is run through WidgetHost.runStartedServices.
 */
package com.teltario.sitd.whatsnext.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;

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
public class WhatsNextServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void screenOnReloadsTheHomeListAndTheKeyguardRedrawsTheLockWidget() throws Exception {
        // The card starts one hour from now and ends an hour later; EXTRA_INFO repeats its type
        // and times as JSON, together with the title.
        long start = System.currentTimeMillis() + 3600000;
        ContentValues v = new ContentValues();
        v.put("TYPE", 3);
        v.put("TIME", start);
        v.put("END_TIME", start + 3600000);
        v.put("EXTRA_INFO", "{\"type\":3,\"title\":\"Standup\",\"eventTitle\":\"Standup\",\"startTime\":" + start + ",\"endTime\":" + (start + 3600000)
                + ",\"timezone\":\"UTC\",\"state\":0}");
        app.getContentResolver().insert(Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI, "juice"), v);
        int home = WidgetHost.place(WhatsNextWidgetProvider.class, R.layout.widget_mosaico, AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN, 400);
        int lock = WidgetHost.place(LockScreenWidgetProvider.class, R.layout.whatsnext_lockscreen_widget_layout,
                AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD, 400);
        // Clearing the started services and recording reloads only from here leaves out the work
        // done while the widgets were placed, so the assertions see only what the service start
        // caused.
        shadowOf(app).clearStartedServices();
        WidgetHost.recordListReloads();
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).turnScreenOn(true);
        // Restricted input mode makes the keyguard report itself as showing.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);

        WidgetHost.start(new Intent(app, WhatsNextService.class));
        WidgetHost.runStartedServices();

        // Each reload is recorded as the widget id and the view id joined by ':'; exactly one is
        // expected, for the home list view.
        assertEquals(List.of(home + ":" + R.id.widget_listview), WidgetHost.reloaded);
        List<String> rows = WidgetHost.rows(lock, R.id.Card_Listing_Container);
        assertEquals("Now", rows.get(0));
        assertTrue(rows.get(1).endsWith("Standup"));
    }
}
