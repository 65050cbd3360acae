package com.teltario.amax.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.teltario.pkgservice.ServiceDriver;
import com.teltario.sitd.whatsnext.R;
import com.teltario.sitd.whatsnext.WhatsNextSettings;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        AnalyticsService.setState(app, AnalyticsService.State.OFF);
    }

    @Test
    public void allowedAnalyticsReportTheDailyStateAtNineInTheEvening() throws Exception {
        Settings.System.putInt(app.getContentResolver(), "teltario_analytics_enabled", 1);
        new WhatsNextSettings(app).enableAnalytics();

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        DateTime at = new DateTime(alarm.triggerAtTime);
        assertEquals(21, at.getHourOfDay());
        assertEquals(0, at.getMinuteOfHour());
        assertTrue(at.isAfterNow() && at.isBefore(DateTime.now().plusDays(1)));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);

        alarm.operation.send();
        ServiceDriver.run(AnalyticsService.class);
        Set<String> sent = new HashSet<String>();
        for (Map<String, String> hit : GoogleAnalytics.getInstance(app).newTracker(R.xml.tracker_official_id).getHits()) {
            sent.add(hit.get("&ec") + "/" + hit.get("&ea") + " " + hit.get("&el") + " " + hit.get("&ev"));
        }
        assertEquals(Set.of("session/begin release 1", "state/vip release 1", "state/account_type release 1",
                "state/event_location release 1"), sent);
    }
}
