/*
 * Exercises the photo-event provider through the app's ContentResolver, with Robolectric's
 * MediaStore registered. Events are inserted with a fixed time span and bucket, and images are
 * added to that same bucket. The tests then read back the event list, the calendar links with
 * their cover image, the weather rows and the migration-existence URI. The first test checks
 * counts and which event, cover and weather entry each URI returns. The second checks that an
 * explicit projection and a link URI with an event id appended are honoured.
 */
package com.teltario.photoclusteringservice;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.android.providers.media.MediaProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhotoEventContentProviderTest {

    /**
     * Both fields come from the Robolectric application, so the provider, the MediaStore provider
     * and the shared preferences all live in the same test application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    /**
     * Inserts one event with count 2, spanning 100 to 900, in bucket-1, which is the bucket the
     * tests give their images. The state is stored as its enum ordinal, and the row id is parsed
     * from the URI the insert hands back.
     */
    private long event(PhotoEvent.EVENT_STATE state, String calEvent, String weather) {
        ContentValues v = new ContentValues();
        v.put("state", state.ordinal());
        v.put("count", 2);
        v.put("start", 100L);
        v.put("end", 900L);
        v.put("cover", "none");
        v.put("path", "bucket-1");
        v.put("calEvent", calEvent);
        v.put("weather", weather);
        return ContentUris.parseId(resolver.insert(PhotoEventContentProvider.CONTENT_URI, v));
    }

    @Test
    public void linksWeatherAndMigrationStateFollowTheRulesOfEachUri() throws Exception {
        // MediaProvider must be registered under the MediaStore authority before any image insert,
        // or the resolver has no provider to take them.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        long newest = 0;
        // Two images in bucket-1 are taken at 300 and 700. newest ends up holding the id of the
        // last one inserted, the 700 image, which the cover assertion expects.
        for (long taken : new long[] {300L, 700L}) {
            ContentValues image = new ContentValues();
            image.put("bucket_id", "bucket-1");
            image.put("datetaken", taken);
            newest = ContentUris.parseId(resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image));
        }
        String calendarEvent = "content://com.android.calendar/events/5";
        // The LEGACY event already carries the calendar URI but has no weather; the CONCRETE event
        // gets the same URI through the update below.
        event(PhotoEvent.EVENT_STATE.LEGACY, calendarEvent, null);
        long linked = event(PhotoEvent.EVENT_STATE.CONCRETE, null,
                "[{\"lastupdate_long\":100,\"t\":\"rain\"},{\"lastupdate_long\":500,\"t\":\"sun\"}]");
        ContentValues link = new ContentValues();
        link.put("calEvent", calendarEvent);
        resolver.update(ContentUris.withAppendedId(PhotoEventContentProvider.CONTENT_URI, linked), link, null, null);

        assertEquals(2, resolver.query(PhotoEventContentProvider.CONTENT_URI, null, null, null, null).getCount());
        // Both events now hold this calEvent, yet the test expects a single row from the link URI.
        Cursor links = resolver.query(PhotoEventContentProvider.CAL_CLIENT_CONTENT_URI, null, "calEvent=?", new String[] {calendarEvent}, null);
        assertEquals(1, links.getCount());
        links.moveToFirst();
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, newest).toString(),
                links.getString(links.getColumnIndex("cover")));
        // Only the CONCRETE event has weather, and its span of 100 to 900 covers 300. Of its two
        // entries, only rain has a lastupdate_long (100) at or before 300, and the assertion
        // expects that entry in column 1.
        Cursor weather = resolver.query(PhotoEventContentProvider.PHOTO_WEATHER_URI, null, "start <= 300 AND end >= 300 AND weather IS NOT NULL", null, null);
        weather.moveToFirst();
        assertEquals("rain", new JSONObject(weather.getString(1)).getString("t"));

        Uri exist = PhotoEventContentProvider.PRVIDER_EXIST;
        assertEquals(0, resolver.query(exist, null, null, null, null).getCount());
        // commit() writes the flag synchronously, so the next query already sees migration_done
        // set. Before it the URI answers with no rows; after it, with one.
        app.getSharedPreferences("migration", 0).edit().putBoolean("migration_done", true).commit();
        assertEquals(1, resolver.query(exist, null, null, null, null).getCount());
    }

    @Test
    public void weatherAndLinkQueriesTakeTheProjectionAndSelectionAsked() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        ContentValues image = new ContentValues();
        image.put("bucket_id", "bucket-1");
        long picture = ContentUris.parseId(resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image));
        // The image has no datetaken and the weather entry has no lastupdate_long, yet the test
        // still expects the lone image as cover and the lone entry as weather.
        long linked = event(PhotoEvent.EVENT_STATE.CONCRETE, "content://com.android.calendar/events/5", "[{\"t\":\"rain\"}]");

        Cursor weather = resolver.query(PhotoEventContentProvider.PHOTO_WEATHER_URI, new String[] {"weather"}, null, null, null);
        weather.moveToFirst();
        assertEquals("rain", new JSONObject(weather.getString(weather.getColumnIndex("weather"))).getString("t"));
        // Asks by the event id appended to the link URI, with only cover projected, and expects
        // the cover column to be present under that name.
        Cursor link = resolver.query(ContentUris.withAppendedId(PhotoEventContentProvider.CAL_CLIENT_CONTENT_URI, linked), new String[] {"cover"}, null, null, null);
        link.moveToFirst();
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture).toString(),
                link.getString(link.getColumnIndex("cover")));
    }
}
