/*
 * Drives calendar changes and system broadcasts through the app's services and checks the cards
 * they leave in the content provider's juice table. Each test starts from KnowledgeBase.calendar()
 * and ends with KnowledgeBase.stop(), so events added in one test do not carry into the next. A
 * test listens for an action, makes the change, and waits with ServiceDriver until that action
 * arrives. It then polls the card titles with cardsOnceSettled, which also runs the
 * ParseIntentService starts that Robolectric only records.
 */
package com.teltario.sitd.whatsnext.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.android.providers.weather.WeatherProvider;
import com.teltario.pkgservice.KnowledgeBase;
import com.teltario.pkgservice.ServiceDriver;
import com.teltario.sitd.whatsnext.contentprovider.WhatsNextContentProvider;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EventPipelineTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private final Uri juice = Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI, "juice");

    @Before
    public void setUp() {
        KnowledgeBase.calendar();
    }

    @After
    public void tearDown() {
        KnowledgeBase.stop();
    }

    /**
     * Runs the services the app starts (PkgReceiver's ParseIntentService) until the cards' titles
     * read {@code expected}, for up to 10 s, and returns them.
     */
    private String cardsOnceSettled(String expected) throws Exception {
        String titles = null;
        // Stops on the first pass whose titles equal the expected string, or after 200 passes,
        // which with the 50 ms sleep below is the 10 s limit. The last titles read are returned
        // either way, so a failing assertEquals shows what was there.
        for (int i = 0; i < 200 && !expected.equals(titles); i++) {
            Intent next = shadowOf(app).getNextStartedService();
            // The service is created and onHandleIntent is called on this thread, so its work is
            // done before the looper idles and the query runs. Any other started service is taken
            // off the queue and not run.
            if (next != null && next.getComponent().getClassName().equals(ParseIntentService.class.getName())) {
                Robolectric.buildService(ParseIntentService.class, next).create().get().onHandleIntent(next);
            }
            shadowOf(android.os.Looper.getMainLooper()).idle();
            StringBuilder rows = new StringBuilder();
            // Rows with DEL_RECORD = 1 are skipped and rows come in TIME order; each title is
            // followed by ';', so one card titled Review reads "Review;" and no card reads the
            // empty string.
            Cursor cursor = resolver.query(juice, new String[] {"TITLE"},
                    "DEL_RECORD IS NULL OR DEL_RECORD != 1", null, "TIME ASC");
            while (cursor.moveToNext()) {
                rows.append(cursor.getString(0)).append(';');
            }
            titles = rows.toString();
            Thread.sleep(50);
        }
        return titles;
    }

    @Test
    public void knowledgeBaseEventsBecomeCards() throws Exception {
        long start = DateTime.now().plusHours(2).getMillis();
        long id = KnowledgeBase.event("Review", null, start, start + 3600000, false);
        List<Intent> created = KnowledgeBase.listen("com.teltario.pkgtest.NEW_EVENT_TODAY");
        KnowledgeBase.start();
        ServiceDriver.driveUntil(created);
        assertEquals("Review;", cardsOnceSettled("Review;"));

        List<Intent> deleted = KnowledgeBase.listen("com.teltario.pkgtest.DELETED_EVENT_TODAY");
        // The deletion is followed by a provider-changed broadcast for the calendar authority, and
        // the test waits for the deleted-event action before expecting no cards.
        resolver.delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id), null, null);
        ServiceDriver.broadcast(new Intent(Intent.ACTION_PROVIDER_CHANGED, Uri.parse("content://com.android.calendar")));
        ServiceDriver.driveUntil(deleted);
        assertEquals("", cardsOnceSettled(""));
    }

    @Test
    public void bootIsForwardedAndWeatherRebuilt() throws Exception {
        List<Intent> delayedBoot = KnowledgeBase.listen("com.teltario.sitd.whatsnext.ACTION_DELAY_BOOT_COMPLETED");
        ServiceDriver.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        cardsOnceSettled("");
        // Advances the main looper clock by 3 s so that work posted with a delay after the boot
        // broadcast runs before the forwarded action is checked.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(delayedBoot.isEmpty());

        Robolectric.setupContentProvider(WeatherProvider.class, "com.teltario.weathertime.provider");
        ContentValues weather = new ContentValues();
        weather.put("currentLocation", 0);
        weather.put("lastupdate_long", System.currentTimeMillis());
        weather.put("cityId", "c1");
        weather.put("cityname", "Taipei");
        weather.put("weathericon", "1");
        for (int day = 0; day <= 6; day++) {
            weather.put("icon_day" + day, "2");
            weather.put("hightemp_day" + day, 32f);
            weather.put("lowtemp_day" + day, 25f);
        }
        resolver.insert(Uri.parse("content://com.teltario.weathertime.provider/cityweather"), weather);
        ServiceDriver.broadcast(new Intent("com.teltario.whatsnext.rebuild_weather"));
        // The returned titles are not checked; the call only keeps running services and idling the
        // looper, for up to 10 s, before the weather card (TYPE=0) is counted.
        cardsOnceSettled(";");
        assertEquals(1, resolver.query(juice, null, "TYPE=0", null, null).getCount());
    }
}
