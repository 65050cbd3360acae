/*
 * Tests calendar sync end to end. KnowledgeBase seeds the calendar provider and starts PkgService,
 * listen collects broadcasts of one action into a list, and ServiceDriver.driveUntil pumps the
 * service until that list is filled. Each test inserts events and then either starts the service
 * or sends providerChanged after editing rows through the resolver. It then checks the extras the
 * listeners received. setUp prepares the calendar before every test, and tearDown stops the
 * knowledge base after it. The last test reads the stored triples back with a SPARQL query.
 */
package com.teltario.pkgservice.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.CalendarContract;

import com.teltario.pkgservice.IntentType;
import com.teltario.pentagram.sparql.SparqlQuery;
import com.teltario.pkgservice.KnowledgeBase;
import com.teltario.pkgservice.PkgService;
import com.teltario.pkgservice.ServiceDriver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalendarSyncTest {

    /**
     * Updates and deletes through this resolver change provider rows directly. The tests follow
     * each one with providerChanged so the service hears of it.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void setUp() {
        // Runs before every test, ahead of any event insertion the tests make.
        KnowledgeBase.calendar();
    }

    @After
    public void tearDown() {
        KnowledgeBase.stop();
    }

    private long addEvent(String title, long start, long end, boolean allDay) {
        // Passes null as the second argument, the one
        // coordinateUpdateLinksTheCurrentEventToAHotspot fills with the place name "Cafe Aroma".
        return KnowledgeBase.event(title, null, start, end, allDay);
    }

    /** What the calendar provider broadcasts when events change. */
    private void providerChanged(long eventId) throws Exception {
        // The ids go as strings in an ArrayList extra named "event_id". For example, event 5
        // becomes ["5"].
        ArrayList<String> ids = new ArrayList<String>();
        ids.add(String.valueOf(eventId));
        // Dispatched through ServiceDriver with an ACTION_PROVIDER_CHANGED intent on the calendar
        // authority URI.
        ServiceDriver.broadcast(new Intent(Intent.ACTION_PROVIDER_CHANGED,
                Uri.parse("content://com.android.calendar")).putStringArrayListExtra("event_id", ids));
    }

    @Test
    public void eventAddedChangedAndDeletedReachTheListeners() throws Exception {
        // The event starts one hour from now and lasts 3600000 ms, which is one hour.
        long start = DateTime.now().plusHours(1).getMillis();
        long id = addEvent("Review", start, start + 3600000, false);
        // The listener is registered before start so that the broadcast from the first sync is
        // captured.
        List<Intent> created = KnowledgeBase.listen("com.teltario.pkgtest.NEW_EVENT_TODAY");
        KnowledgeBase.start();
        ServiceDriver.driveUntil(created);
        assertTrue(created.get(0).getStringExtra("feed").contains("Review"));

        List<Intent> modified = KnowledgeBase.listen("com.teltario.pkgtest.EVENT_MODIFIED");
        ContentValues title = new ContentValues();
        title.put(CalendarContract.Events.TITLE, "Design review");
        resolver.update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id), title, null, null);
        providerChanged(id);
        ServiceDriver.driveUntil(modified);
        assertEquals(CalendarContract.Events.CONTENT_URI + "/" + id, modified.get(0).getStringExtra("uri"));
        assertTrue(modified.get(0).getStringExtra("update").contains("Design review"));

        List<Intent> deleted = KnowledgeBase.listen("com.teltario.pkgtest.DELETED_EVENT_TODAY");
        resolver.delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id), null, null);
        providerChanged(id);
        ServiceDriver.driveUntil(deleted);
        // IntentType.parseDeletion turns the broadcast into a list. The focus of its first entry
        // is the deleted event's URI.
        assertEquals(CalendarContract.Events.CONTENT_URI + "/" + id, IntentType.parseDeletion(deleted.get(0)).get(0).focus);
    }

    @Test
    public void deletedEventIsExterminatedBesideEventsWhoseIdsItPrefixes() throws Exception {
        long start = DateTime.now().plusHours(1).getMillis();
        long id = addEvent("Review", start, start + 3600000, false);
        // Ten more events are added at the same time. If the ids count up from 1, then ids 10 and
        // 11 begin with the deleted id "1", which is the prefix case the test name describes.
        for (int i = 0; i < 10; i++) {
            addEvent("Standup " + i, start, start + 3600000, false);
        }
        List<Intent> created = KnowledgeBase.listen("com.teltario.pkgtest.NEW_EVENT_TODAY");
        KnowledgeBase.start();
        ServiceDriver.driveUntil(created);

        List<Intent> exterminated = KnowledgeBase.listen("com.teltario.pkgtest.EVENT_EXTERMINATED");
        resolver.delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id), null, null);
        providerChanged(id);
        ServiceDriver.driveUntil(exterminated);
        // The default of -1 makes a missing eventId extra fail the comparison instead of matching
        // by accident.
        assertEquals(id, exterminated.get(0).getLongExtra("eventId", -1));
    }

    @Test
    public void allDayEventReachesItsListener() throws Exception {
        // The event runs from tomorrow's midnight in UTC for 86400000 ms, one full day, marked
        // all-day.
        long midnight = new DateTime(DateTimeZone.UTC).withTimeAtStartOfDay().plusDays(1).getMillis();
        addEvent("Holiday", midnight, midnight + 86400000, true);
        List<Intent> created = KnowledgeBase.listen("com.teltario.pkgtest.NEW_ALLDAY_EVENT");
        KnowledgeBase.start();
        ServiceDriver.driveUntil(created);
        assertTrue(created.get(0).getStringExtra("feed").contains("Holiday"));
    }

    @Test
    public void coordinateUpdateLinksTheCurrentEventToAHotspot() throws Exception {
        // The event began 30 minutes ago and lasts an hour, so it is in progress when the
        // coordinate update arrives.
        long start = DateTime.now().minusMinutes(30).getMillis();
        long id = KnowledgeBase.event("Coffee", "Cafe Aroma", start, start + 3600000, false);
        List<Intent> created = KnowledgeBase.listen("com.teltario.pkgtest.NEW_EVENT_TODAY");
        PkgService service = KnowledgeBase.start();
        ServiceDriver.driveUntil(created);
        Location here = new Location(LocationManager.PASSIVE_PROVIDER);
        here.setLatitude(25.03);
        here.setLongitude(121.56);
        here.setAccuracy(20);
        here.setTime(System.currentTimeMillis());
        // The last known passive fix is set to 25.03, 121.56 with 20 m accuracy and the current
        // time, so the service can read it.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, here);

        // Delivered straight to the running service instance, not broadcast.
        ServiceDriver.handle(service, new Intent("com.teltario.pkgservice.action_event_coordinate_updated"));

        // Asks for the event's hotspot and latitude. Exactly one row must come back, with latitude
        // 25.03 and a hotspot equal to the label LocationUtils returns for "Cafe Aroma".
        List<Map<String, Object>> rows = service.getKBService().syncedQuery(new SparqlQuery(
                "PREFIX echo: <http://echo.teltario.com/pkg/schema#> SELECT ?h ?lat WHERE { <"
                + CalendarContract.Events.CONTENT_URI + "/" + id + "> echo:hasHotspot ?h ; echo:hasLatitude ?lat }"), null);
        assertEquals(1, rows.size());
        assertEquals(25.03, (Double) rows.get(0).get("lat"), 1e-9);
        assertEquals(rows.get(0).get("h"), service.getLocationUtils().getLocationInfo("Cafe Aroma").label);
    }
}
