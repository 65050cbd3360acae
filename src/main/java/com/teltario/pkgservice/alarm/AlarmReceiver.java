/*
 * Reacts to two boot-style broadcasts by registering a daily repeating alarm at 3 AM and starting
 * PkgService. It also reacts to that alarm's own broadcast by starting PkgService with the
 * everyday-alarm action. The Intent inside the PendingIntent must carry the same action string
 * that the second branch checks for.
 */
package com.teltario.pkgservice.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.teltario.pkgservice.PkgService;
import com.teltario.pkgservice.TrackedReceiver;

import java.util.Calendar;

public class AlarmReceiver extends TrackedReceiver {

    private PendingIntent mPendingIntent;

    @Override
    public void onReceiveTracked(Context context, Intent intent) {
        if (intent == null)
            return;
        String action = intent.getAction();
        if (action == null)
            return;

        Log.d("AlarmReceiver", "action=" + action);

        if (action.equals("com.teltario.sitd.whatsnext.ACTION_DELAY_BOOT_COMPLETED") ||
                action.equals("com.teltario.pkgservice.alarm.ACTION_DUMMY_BOOT_COMPLETED")) {
            // Takes today's date at 03:00:00 as the first trigger; if that time has already passed
            // (for example at 10:15), the alarm moves to 03:00 tomorrow.
            Calendar cal = Calendar.getInstance();
            long currentTime = cal.getTimeInMillis();
            cal.set(Calendar.HOUR_OF_DAY, 3);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);

            long alarmTime = cal.getTimeInMillis();
            if (currentTime > alarmTime)
                alarmTime += AlarmManager.INTERVAL_DAY;
            // schedule the everyday alarm at 3 AM
            Intent trainIntent = new Intent("com.teltario.pkgservice.alarm.action_everyday_alarm");
            // Request code 1 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so
            // running this branch again replaces the earlier alarm instead of adding a second one.
            mPendingIntent = PendingIntent.getBroadcast(context, 1, trainIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager arMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC alarms do not wake a sleeping device; the broadcast is delivered once the device
            // is next awake.
            arMgr.setRepeating(AlarmManager.RTC, alarmTime,
                    AlarmManager.INTERVAL_DAY, mPendingIntent);
            Intent service = new Intent(context, PkgService.class);

            context.startService(service);
        } else if (action.equals("com.teltario.pkgservice.alarm.action_everyday_alarm")) {
            Intent serviceIntent = new Intent(context, PkgService.class);
            serviceIntent.setAction("com.teltario.pkgservice.alarm.action_everyday_alarm");
            context.startService(serviceIntent);
        }
    }
}
