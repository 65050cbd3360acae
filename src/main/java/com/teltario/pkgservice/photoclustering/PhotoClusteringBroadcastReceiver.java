/*
 * Starts ImageClusteringService. Most broadcasts start it right away, but new picture or video
 * broadcasts start it after a ten-second alarm.
 */
package com.teltario.pkgservice.photoclustering;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.teltario.pkgservice.TrackedReceiver;

public class PhotoClusteringBroadcastReceiver extends TrackedReceiver {
    @Override public void onReceiveTracked(Context context, Intent intent) {
        Logger.v(this,"Start Photo clustering service");
        final Intent clusteringIntent = new Intent(context, ImageClusteringService.class);
        if ("android.hardware.action.NEW_PICTURE".equals(intent.getAction()) ||
                "android.hardware.action.NEW_VIDEO".equals(intent.getAction())) {
            // Postpone clustering so that bursts of new captures trigger a single run
            PendingIntent mPendingIntent =
                    PendingIntent.getService(context, 1, clusteringIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager arMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC alarms do not wake a sleeping device.
            arMgr.set(AlarmManager.RTC, System.currentTimeMillis() + 10000, mPendingIntent);
            Logger.i(this, "Reset photoclustering service alarm");
        }else{
            context.startService(clusteringIntent);
        }


    }
}
