package com.teltario.pkgservice;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.android.providers.calendar.CalendarProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test helper: starts PkgService as Android would create it, and collects broadcasts. */
public class KnowledgeBase {

    /** Registers the calendar stand-in as Android's calendar provider. */
    public static void calendar() {
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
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
