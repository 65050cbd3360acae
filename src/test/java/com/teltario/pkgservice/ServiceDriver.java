package com.teltario.pkgservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Test helper: plays the part of Android for started services and alarms. Each service the app
 * starts is created and handed its intent; each alarm it sets for the next quarter hour goes off
 * at once.
 */
public class ServiceDriver {

    private static final long HORIZON = 15 * 60 * 1000L;

    /**
     * Delivers a system broadcast to the manifest receivers its filters (data included) match, as
     * Android does; the test host's own delivery matches actions only.
     */
    public static void broadcast(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(info.activityInfo.name)
                    .getDeclaredConstructor().newInstance();
            receiver.onReceive(app, new Intent(intent));
        }
    }

    /** Hands a running service one more start intent and waits until it is handled. */
    public static void handle(TrackedIntentService service, Intent intent) {
        service.onStartCommand(intent, 0, 1);
        shadowOf(service.mServiceHandler.getLooper()).idle();
    }

    /**
     * Runs the services of these types started so far, and those of these types they start in
     * turn, each to the end of its work; services of other types are left unstarted.
     */
    @SafeVarargs
    public static void run(Class<? extends Service>... types) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> names = new ArrayList<String>();
        for (Class<? extends Service> type : types) {
            names.add(type.getName());
        }
        Field worker = IntentService.class.getDeclaredField("mServiceLooper");
        worker.setAccessible(true);
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (names.contains(next.getComponent().getClassName())) {
                Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
                Service service = Robolectric.buildService(type, next).create().startCommand(0, 1).get();
                if (service instanceof IntentService) {
                    shadowOf((Looper) worker.get(service)).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs started services (each in a new instance) and due alarms until {@code until} holds a broadcast, for up to 30 s. */
    public static void driveUntil(List<Intent> until) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (int i = 0; i < 600 && until.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            if (next != null && !next.getComponent().getClassName().equals(PkgService.class.getName())) {
                Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
                Service service = Robolectric.buildService(type, next).create().startCommand(0, 1).get();
                if (service instanceof TrackedIntentService) {
                    shadowOf(((TrackedIntentService) service).mServiceHandler.getLooper()).idleFor(Duration.ofSeconds(2));
                }
            } else if (alarm != null && alarm.triggerAtTime < System.currentTimeMillis() + HORIZON) {
                alarms.getNextScheduledAlarm().operation.send();
            } else {
                Thread.sleep(50);
            }
        }
    }
}
