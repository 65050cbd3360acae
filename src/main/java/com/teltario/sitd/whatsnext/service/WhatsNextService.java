/*
 * Refreshes the app's home-screen and lock-screen widgets when an intent arrives, but only while
 * the screen is on. onHandleIntent reads the power and keyguard state through the application
 * context that onCreate stores. When the keyguard is showing, both kinds of widget are refreshed;
 * otherwise only the home-screen kind is. Home-screen widgets get a data-changed notice for their
 * list view, while lock-screen widgets are refreshed by an explicit update broadcast.
 */
package com.teltario.sitd.whatsnext.service;

import android.app.KeyguardManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.teltario.pkgservice.photoclustering.BounedIntentService;
import com.teltario.sitd.tool.UtilityTools;
import com.teltario.sitd.whatsnext.R;
import com.teltario.sitd.whatsnext.widget.LockScreenWidgetProvider;
import com.teltario.sitd.whatsnext.widget.WhatsNextWidgetProvider;

public class WhatsNextService extends BounedIntentService {

    /**
     * Static, so it is set by onCreate and shared by every instance. onHandleIntent depends on it
     * having been set first.
     */
    private static Context context;

    public WhatsNextService() {
        super("WhatsNextService");
        // Replaces the inherited handling interval with 1500 for this service.
        INTENT_HANDLING_INTERVAL = 1500;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        context = getApplicationContext();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // With the screen off, no widget is refreshed.
        if (pm.isScreenOn()) {
            KeyguardManager keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager.inKeyguardRestrictedInputMode()) {
                updateLockScreenWidget(context);
                updateHomeScreenWidget(context);
            } else {
                updateHomeScreenWidget(context);
            }
        }
    }

    private void updateHomeScreenWidget(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, WhatsNextWidgetProvider.class);
        // get all the widget id
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        if (allWidgetIds != null && allWidgetIds.length > 0) {
            for (int id : allWidgetIds) {

                // Widgets whose stored height or width is not positive are skipped, so only
                // widgets with a valid size reload their list data.
                int widgetHeight = WhatsNextWidgetProvider.getWidgetHeight(this, id);
                int widgetWidth = WhatsNextWidgetProvider.getWidgetWidth(this, id);

                // ignore invalid widget data
                if (widgetHeight > 0 && widgetWidth > 0) {
                    // update widget data
                    appWidgetManager.notifyAppWidgetViewDataChanged(id, R.id.widget_listview);
                }
            }
        }
    }

    private void updateLockScreenWidget(Context context) {
        // Skips the refresh entirely when the lock screen is not enabled.
        if (UtilityTools.isLockScreenEnabled(context)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisLockScreenWidget = new ComponentName(context, LockScreenWidgetProvider.class);

            // get all the widget id
            int[] lock_ids = appWidgetManager.getAppWidgetIds(thisLockScreenWidget);
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, lock_ids);
            // The explicit component limits the update broadcast to the lock-screen widget
            // provider, and it carries every id that provider owns.
            intent.setComponent(thisLockScreenWidget);
            context.sendBroadcast(intent);
        }
    }
}
