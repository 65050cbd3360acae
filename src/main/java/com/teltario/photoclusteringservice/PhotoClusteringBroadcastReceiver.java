/*
 * Starts ImageClusteringService in response to broadcasts. Until "migration_done" is set in the
 * "migration" preferences, every broadcast starts it at once. After that, new-picture and
 * new-video actions instead arm a one-shot alarm that starts the service 10 seconds later, while
 * any other action still starts it at once.
 */
package com.teltario.photoclusteringservice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.teltario.sitd.whatsnext.Logger;

public class PhotoClusteringBroadcastReceiver extends BroadcastReceiver {

    /**
     * Static, so one PendingIntent is built once per process and reused by every receiver
     * instance.
     */
    private static PendingIntent mPendingIntent = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            final SharedPreferences sharedPreferences = context.getSharedPreferences(
                    "migration", 0x04
            );
            boolean isMigrationDone = sharedPreferences.getBoolean("migration_done", false);
            final Intent service = new Intent(context, ImageClusteringService.class);
            if (!isMigrationDone) {
                context.startService(service);
            } else {
                if ("android.hardware.action.NEW_PICTURE".equals(intent.getAction())
                        || "android.hardware.action.NEW_VIDEO".equals(intent.getAction())) {
                    // Delay clustering so that bursts of new media are handled in one run
                    if ( mPendingIntent == null ) {
                        // Request code 1 with FLAG_UPDATE_CURRENT makes the system return the same
                        // PendingIntent for this service intent.
                        mPendingIntent = PendingIntent.getService(
                                context,
                                1,
                                service, PendingIntent.FLAG_UPDATE_CURRENT);
                    }
                    AlarmManager arMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    // Setting an alarm with the same PendingIntent replaces the pending one, so
                    // each new picture pushes the run back to 10 seconds after the latest one; RTC
                    // does not wake a sleeping device.
                    arMgr.set(AlarmManager.RTC, System.currentTimeMillis() + 10000, mPendingIntent);
                    Logger.i(this, "Reset photoclustering service alarm");
                } else {
                    context.startService(service);
                }
            }
        }
    }

}
