/*
 * Checks that a delayed-boot broadcast schedules a daily repeating alarm at hour 3, and that
 * firing the alarm's pending operation starts PkgService with the everyday-alarm action. The boot
 * broadcast itself also starts PkgService, and that start carries a null action.
 * nextPkgServiceStart skips any other services that were started along the way.
 */
package com.teltario.pkgservice.alarm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.teltario.pkgservice.PkgService;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    @Test
    public void bootSetsTheDailyAlarmWhichStartsTheFullSync() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        app.sendBroadcast(new Intent("com.teltario.sitd.whatsnext.ACTION_DELAY_BOOT_COMPLETED"));
        // Receivers run on Robolectric's paused main looper, so the broadcast is only delivered
        // when the looper is idled, before the alarm is read.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(3, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertEquals(null, nextPkgServiceStart(app).getAction());

        // Sending the captured PendingIntent fires the alarm by hand, and a second idle delivers
        // what it triggers.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.teltario.pkgservice.alarm.action_everyday_alarm", nextPkgServiceStart(app).getAction());
    }

    private static Intent nextPkgServiceStart(Application app) {
        Intent next = shadowOf(app).getNextStartedService();
        // Any started service that is not PkgService is dropped. If the queue runs dry, the shadow
        // returns null and getComponent throws, which fails the test.
        while (!next.getComponent().getClassName().equals(PkgService.class.getName())) {
            next = shadowOf(app).getNextStartedService();
        }
        return next;
    }
}
