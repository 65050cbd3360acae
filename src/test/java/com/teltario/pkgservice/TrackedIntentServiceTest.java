/*
 * Checks TrackedIntentService behaviour through PlacesUpdateService and an anonymous
 * TrackedCursor. Each test compares TrackedContentProvider.counter with its value at the start. A
 * recording provider, registered under the knowledge-base authority, captures each update the
 * service inserts and the thread that inserted it.
 */
package com.teltario.pkgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.teltario.pkgservice.photoclustering.PlacesUpdateService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TrackedIntentServiceTest {

    /**
     * Filled only by RecordingProvider.insert, in call order; the first test reads both lists.
     */
    static final List<String> updates = new ArrayList<String>();
    static final List<Thread> threads = new ArrayList<Thread>();

    /** Records what reaches the knowledge-base provider. */
    public static class RecordingProvider extends ContentProvider {
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            updates.add(values.getAsString("update"));
            threads.add(Thread.currentThread());
            return uri;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void handlesEachStartOnceOnItsWorkerThenStops() {
        // The counter is compared with this snapshot rather than zero, so the test only asks that
        // the service's own work leaves it balanced.
        int running = TrackedContentProvider.counter.get();
        // Registered under the knowledge-base provider's authority, so the service's inserts land
        // in updates and threads instead of the real store.
        Robolectric.setupContentProvider(RecordingProvider.class, IntentType.provider_uri.getAuthority());
        ServiceController<PlacesUpdateService> controller = Robolectric.buildService(PlacesUpdateService.class).create();
        PlacesUpdateService service = controller.get();

        controller.withIntent(new Intent().putExtra("update", "first")).startCommand(0, 1);
        controller.withIntent(new Intent().putExtra("update", "second")).startCommand(0, 2);
        // Idling the handler looper handles both starts. The test expects them in start order, off
        // the test thread, with the counter back at its snapshot and the service stopped by
        // itself.
        shadowOf(service.mServiceHandler.getLooper()).idle();

        assertEquals(List.of("first", "second"), updates);
        assertNotSame(Thread.currentThread(), threads.get(0));
        assertEquals(running, TrackedContentProvider.counter.get());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void cursorClosedTwiceIsCountedOffOnce() {
        int running = TrackedContentProvider.counter.get();
        // Only the abstract reads are stubbed; the counting comes from TrackedCursor itself.
        Cursor cursor = new TrackedCursor() {
            @Override public int getCount() { return 0; }
            @Override public String[] getColumnNames() { return new String[0]; }
            @Override public String getString(int column) { return null; }
            @Override public short getShort(int column) { return 0; }
            @Override public int getInt(int column) { return 0; }
            @Override public long getLong(int column) { return 0; }
            @Override public float getFloat(int column) { return 0; }
            @Override public double getDouble(int column) { return 0; }
            @Override public boolean isNull(int column) { return true; }
        };

        // A second close must not count the cursor off again: the counter is expected to end at
        // its value from before the cursor was made.
        cursor.close();
        cursor.close();

        assertEquals(running, TrackedContentProvider.counter.get());
    }
}
