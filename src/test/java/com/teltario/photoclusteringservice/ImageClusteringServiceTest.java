/*
 * Drives the photo clustering service end to end under Robolectric. Media and weather providers
 * are registered per test, pictures are inserted into the media store, a NEW_PICTURE broadcast
 * starts the service, and ServiceDriver runs it until the awaited broadcast arrives. The tests
 * then read photo events from PhotoEventContentProvider and the tags written into picture
 * descriptions, covering clustering by time and place, chaining through neighbours, pictures taken
 * before any broadcast, and migration from the knowledge base.
 */
package com.teltario.photoclusteringservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.android.providers.media.MediaProvider;
import com.android.providers.weather.WeatherProvider;
import com.teltario.pentagram.Triple;
import com.teltario.pentagram.Update;
import com.teltario.pkgservice.IntentType;
import com.teltario.pkgservice.KnowledgeBase;
import com.teltario.pkgservice.ServiceDriver;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageClusteringServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(WeatherProvider.class, "com.teltario.weathertime.provider");
    }

    @After
    public void tearDown() {
        KnowledgeBase.stop();
    }

    /**
     * Inserts a camera-bucket image at the given time and place; datetaken is in milliseconds,
     * date_modified in seconds, and the empty description is where the clustering tag is written.
     */
    private long picture(DateTime taken, double latitude, double longitude) {
        ContentValues v = new ContentValues();
        // 1 is MediaStore's media type for images.
        v.put("media_type", 1);
        v.put("bucket_id", ImageClusteringService.INTERNAL_CAMERA_BUCKET_ID);
        v.put("datetaken", taken.getMillis());
        v.put("date_modified", taken.getMillis() / 1000);
        v.put("latitude", latitude);
        v.put("longitude", longitude);
        v.put("description", "");
        return ContentUris.parseId(resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v));
    }

    @Test
    public void newPicturesBecomeTaggedPhotoEventsWithTheWeather() throws Exception {
        // Presets the migration flag, unlike the last two tests, which start the knowledge base
        // instead.
        app.getSharedPreferences("migration", 0).edit().putBoolean("migration_done", true).commit();
        ContentValues weather = new ContentValues();
        // The one city weather row that the beach event's weather must mention.
        weather.put("currentLocation", 0);
        weather.put("cityname", "Taipei");
        weather.put("temperature", 23.6f);
        resolver.insert(Uri.parse("content://com.teltario.weathertime.provider/cityweather"), weather);
        DateTime morning = DateTime.now().withTimeAtStartOfDay().plusHours(1);
        List<Long> beach = new ArrayList<Long>();
        // Three beach pictures ten minutes apart at one spot, and one park picture two days
        // earlier over a hundred kilometres away, should give two events.
        for (int i = 0; i < 3; i++) beach.add(picture(morning.plusMinutes(10 * i), 25.03, 121.56));
        long park = picture(morning.minusDays(2), 24.15, 120.67);
        // Listening starts before the broadcast so the update intent cannot be missed.
        List<Intent> updated = KnowledgeBase.listen("com.teltario.sitd.pkg.photoclustering.EVENT_UPDATE");

        // Only the last beach picture is named, yet all four pictures end up clustered.
        ServiceDriver.broadcast(new Intent("android.hardware.action.NEW_PICTURE").setDataAndType(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, beach.get(2)), "image/jpeg"));
        ServiceDriver.driveUntil(updated);

        // Sorting by start descending puts the newer beach event first, the park event second.
        Cursor events = resolver.query(PhotoEventContentProvider.CONTENT_URI, null, null, null, "start DESC");
        assertEquals(2, events.getCount());
        events.moveToFirst();
        assertEquals(3, events.getInt(events.getColumnIndex("count")));
        assertTrue(events.getString(events.getColumnIndex("weather")).contains("Taipei"));
        long beachEvent = events.getLong(events.getColumnIndex("_id"));
        events.moveToNext();
        assertEquals(1, events.getInt(events.getColumnIndex("count")));
        events.close();
        Cursor tags = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {"_id", "description"}, null, null, "_id");
        while (tags.moveToNext()) {
            // The park picture is only checked for the PE_ prefix, while each beach picture's tag
            // must be PE_ followed by the beach event's id and an underscore.
            String expected = tags.getLong(0) == park ? "PE_" : "PE_" + beachEvent + "_";
            assertTrue(tags.getString(1), tags.getString(1).startsWith(expected));
        }
        tags.close();
    }

    @Test
    public void picturesLinkedThroughANeighbourMakeOneEvent() throws Exception {
        app.getSharedPreferences("migration", 0).edit().putBoolean("migration_done", true).commit();
        DateTime morning = DateTime.now().withTimeAtStartOfDay().plusHours(1);
        // 1.5 km apart each step: the middle picture is close to both ends, the ends are 3 km apart
        picture(morning, 25.0, 121.56);
        picture(morning.plusMinutes(1), 25.0, 121.56);
        // Each step also takes 49 or 50 minutes, a gap the neighbour links must bridge.
        picture(morning.plusMinutes(50), 25.0135, 121.56);
        picture(morning.plusMinutes(100), 25.027, 121.56);
        long last = picture(morning.plusMinutes(101), 25.027, 121.56);
        List<Intent> updated = KnowledgeBase.listen("com.teltario.sitd.pkg.photoclustering.EVENT_UPDATE");

        ServiceDriver.broadcast(new Intent("android.hardware.action.NEW_PICTURE")
                .setDataAndType(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, last), "image/jpeg"));
        ServiceDriver.driveUntil(updated);

        Cursor events = resolver.query(PhotoEventContentProvider.CONTENT_URI, null, null, null, null);
        assertEquals(1, events.getCount());
        events.moveToFirst();
        // All five share one event although the first and last pictures are 3 km and 100 minutes
        // apart.
        assertEquals(5, events.getInt(events.getColumnIndex("count")));
        events.close();
    }

    @Test
    public void afterInstallOnePictureClustersThePhotosAlreadyTaken() throws Exception {
        // Starts the knowledge base without the migration flag and inserts all four pictures
        // before any broadcast.
        KnowledgeBase.start();
        DateTime morning = DateTime.now().withTimeAtStartOfDay().plusHours(1);
        long last = 0;
        for (int i = 0; i < 2; i++) {
            picture(morning.minusDays(2).plusMinutes(10 * i), 24.15, 120.67);
            last = picture(morning.plusMinutes(10 * i), 25.03, 121.56);
        }
        List<Intent> updated = KnowledgeBase.listen("com.teltario.sitd.pkg.photoclustering.EVENT_UPDATE");

        ServiceDriver.broadcast(new Intent("android.hardware.action.NEW_PICTURE")
                .setDataAndType(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, last), "image/jpeg"));
        ServiceDriver.driveUntil(updated);

        // One event per place and day shows that pictures already stored were clustered, not only
        // the one broadcast.
        assertEquals(2, resolver.query(PhotoEventContentProvider.CONTENT_URI, null, null, null, null).getCount());
    }

    @Test
    public void firstRunMigratesThePhotoEventsOfTheKnowledgeBase() throws Exception {
        KnowledgeBase.start();
        String uri = "http://echo.teltario.com/pkg/resource/photoevent/7";
        String schema = "http://echo.teltario.com/pkg/schema#";
        List<Triple> triples = new ArrayList<Triple>();
        triples.add(new Triple(uri, schema + "PhotoEvent"));
        triples.add(new Triple(uri, schema + "photoCount", 4, Triple.Type.DATATYPE));
        triples.add(new Triple(uri, schema + "instaWeather", "{\"cityname\":\"Taipei\"}", Triple.Type.DATATYPE));
        triples.add(new Triple(uri, schema + "startTime", 1000L, Triple.Type.DATATYPE));
        triples.add(new Triple(uri, schema + "endTime", 2000L, Triple.Type.DATATYPE));
        triples.add(new Triple(uri, schema + "hasSubject", "Beach", Triple.Type.DATATYPE));
        triples.add(new Triple(uri, schema + "hasCoverPhoto", "content://media/external/images/media/3", Triple.Type.DATATYPE));
        triples.add(new Triple(uri, schema + "coverLatitude", "25.03", Triple.Type.DATATYPE));
        triples.add(new Triple(uri, schema + "coverLongitude", "121.56", Triple.Type.DATATYPE));
        triples.add(new Triple(uri, schema + "state", "CONCRETE", Triple.Type.DATATYPE));
        // The photo event enters the knowledge base as a JSON update inserted through its provider
        // URI.
        ContentValues update = new ContentValues();
        update.put("update", Update.createAdd(triples).toJsonString());
        resolver.insert(IntentType.provider_uri, update);
        // This test waits for the migration broadcast rather than an event update.
        List<Intent> migrated = KnowledgeBase.listen("com.teltario.photoclusteringservice.MIGRATION_DONE");

        ServiceDriver.broadcast(new Intent("android.hardware.action.NEW_PICTURE")
                .setDataAndType(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), "image/jpeg"));
        ServiceDriver.driveUntil(migrated);

        // The migrated event keeps the 7 ending its knowledge base URI as its row id, and its
        // subject and photo count become title and count.
        Cursor events = resolver.query(ContentUris.withAppendedId(PhotoEventContentProvider.CONTENT_URI, 7), null, null, null, null);
        assertTrue(events.moveToFirst());
        assertEquals("Beach", events.getString(events.getColumnIndex("title")));
        assertEquals(4, events.getInt(events.getColumnIndex("count")));
        events.close();
    }
}
