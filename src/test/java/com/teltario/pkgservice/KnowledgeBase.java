package com.teltario.pkgservice;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.CalendarContract;

import com.android.providers.calendar.CalendarProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.joda.time.DateTimeZone;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test helper: starts PkgService as Android would create it, and collects broadcasts. */
public class KnowledgeBase {

    /** Registers the calendar stand-in as Android's calendar provider. */
    public static void calendar() {
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
    }

    /**
     * An event in a visible calendar of its own, as the user's calendar app writes it: all-day
     * events in UTC, the others in the device's zone. Returns the event's id.
     */
    public static long event(String title, String location, long start, long end, boolean allDay) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, "me@mail.example");
        calendar.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.example");
        calendar.put(CalendarContract.Calendars.VISIBLE, 1);
        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.CALENDAR_ID,
                ContentUris.parseId(resolver.insert(CalendarContract.Calendars.CONTENT_URI, calendar)));
        event.put(CalendarContract.Events.TITLE, title);
        event.put(CalendarContract.Events.EVENT_LOCATION, location);
        event.put(CalendarContract.Events.DTSTART, start);
        event.put(CalendarContract.Events.DTEND, end);
        event.put(CalendarContract.Events.ALL_DAY, allDay ? 1 : 0);
        event.put(CalendarContract.Events.EVENT_TIMEZONE, allDay ? "UTC" : DateTimeZone.getDefault().getID());
        return ContentUris.parseId(resolver.insert(CalendarContract.Events.CONTENT_URI, event));
    }

    /** Marks the event a birthday, as the calendar app does for its celebration events. */
    public static void birthday(long eventId) {
        ContentValues type = new ContentValues();
        type.put("event_id", eventId);
        type.put("name", "eventtype_id");
        type.put("value", "0");
        RuntimeEnvironment.getApplication().getContentResolver().insert(CalendarContract.ExtendedProperties.CONTENT_URI, type);
    }

    /** Creates PkgService and waits until its store is open. */
    public static PkgService start() throws InterruptedException {
        PkgService service = Robolectric.buildService(PkgService.class).create().get();
        for (int i = 0; i < 600 && PkgService.INSTANCE == null; i++) {
            Thread.sleep(50);
        }
        assertTrue("PkgService initialized", PkgService.INSTANCE == service);
        return service;
    }

    /** Closes the store without destroying the service (its onDestroy ends the process). */
    public static void stop() {
        if (PkgService.INSTANCE != null) {
            PkgService.INSTANCE.getKBService().shutdown(true);
            PkgService.INSTANCE = null;
        }
    }

    /**
     * Stops the profile provider's idle check, which ends the process once PkgService is gone and
     * the provider has been used.
     */
    public static void quietProfileProvider() throws Exception {
        Object provider = RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient("com.teltario.pkgservice.locationprovider").getLocalContentProvider();
        Field idleCheck = provider.getClass().getDeclaredField("schExe");
        idleCheck.setAccessible(true);
        ((ExecutorService) idleCheck.get(provider)).shutdownNow();
    }

    /** The intents of these actions the app broadcasts from now on. */
    public static List<Intent> listen(String... actions) {
        final List<Intent> received = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Runs the main looper until {@code received} holds something, for up to 20 s. */
    public static Intent await(List<Intent> received) throws InterruptedException {
        for (int i = 0; i < 400 && received.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("broadcast received", !received.isEmpty());
        return received.get(0);
    }
}
