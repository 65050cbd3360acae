/*
 * Routes calendar-related broadcasts. Provider changes, time changes and forced refreshes, along
 * with delayed notifications, go to DelayedSyncService, and time-zone changes reset Joda's default
 * zone.
 */
package com.teltario.pkgservice.calendar;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.teltario.pkgservice.TrackedReceiver;

import java.util.TimeZone;

import org.joda.time.DateTimeZone;

public class Calendar extends TrackedReceiver {

    @Override
    public void onReceiveTracked(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null)
            return;
        String action = intent.getAction();
        Log.d("Calendar", "action=" + action);

        if (action.equals(Intent.ACTION_PROVIDER_CHANGED) ||
                action.equals("com.teltario.pkgservice.calendar.FORCE_REFRESH_ALL") ||
                action.equals(Intent.ACTION_TIME_CHANGED)) {

            // The incoming intent is retargeted rather than copied, so DelayedSyncService receives
            // the original action and extras.
            intent.setClass(context, DelayedSyncService.class);
            context.startService(intent);

        } else if (action.equals("com.teltario.pkgservice.calendar.DELAYED_NOTIFY")) {
            Log.d("Calendar", "ACTION_DELAYED_NOTIFY");

            // A new intent carries the prepare-sync action while keeping the notification's
            // extras.
            Intent syncIntent = new Intent(context, DelayedSyncService.class);
            syncIntent.setAction(
                    "com.teltario.pkgservice.calendar.DelayedSyncService.ACTION_PREPARE_SYNC");
            syncIntent.putExtras(intent);
            context.startService(syncIntent);

        } else if (action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
            // Joda keeps its own default zone, so it is reset from the Java default here; later
            // Joda conversions that rely on the default zone then follow the device's new zone.
            DateTimeZone.setDefault(DateTimeZone.forTimeZone(
                    TimeZone.getDefault()));
        }
    }


}
