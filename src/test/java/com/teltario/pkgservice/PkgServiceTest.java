/*
 * Drives PkgService with the start intents Android would deliver. Each test calls onStartCommand
 * with distinct start ids, then idles the service handler's looper so the queued work runs in
 * order on that thread. Results are checked either through a broadcast to a callback action or
 * through a direct syncedQuery. Store contents come from a JSON add update carrying one hotspot
 * triple. The tests cover update then query, rename followed by mass update, the places update
 * service, a malformed query, and the data provider's insert, query and delete.
 */
package com.teltario.pkgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.teltario.pentagram.Triple;
import com.teltario.pentagram.Update;
import com.teltario.pkgservice.photoclustering.PlacesUpdateService;
import com.teltario.pentagram.sparql.SparqlQuery;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PkgServiceTest {

    /**
     * HOTSPOT is the subject of the triple that hotspot() adds. QUERY returns every subject typed
     * echo:Hotspot, so after that update the tests expect this one row.
     */
    static final String HOTSPOT = "http://echo.teltario.com/pkg/resource/office";
    static final String QUERY = "PREFIX echo: <http://echo.teltario.com/pkg/schema#> "
            + "SELECT ?h WHERE { ?h a echo:Hotspot }";

    @After
    public void tearDown() {
        KnowledgeBase.stop();
    }

    /**
     * Builds an add update holding a single triple that types HOTSPOT as echo:Hotspot. The tests
     * send it as JSON, either in the update extra or in the provider's update column.
     */
    private static Update hotspot() {
        return Update.createAdd(Collections.singletonList(
                new Triple(HOTSPOT, "http://echo.teltario.com/pkg/schema#Hotspot")));
    }

    @Test
    public void updateThenQueryAnswersOnTheCallback() throws Exception {
        PkgService service = KnowledgeBase.start();
        List<Intent> answers = KnowledgeBase.listen("test.ANSWER");

        service.onStartCommand(new Intent(IntentType.UPDATE.actionString)
                .putExtra("update", hotspot().toJsonString()), 0, 1);
        service.onStartCommand(new Intent(IntentType.QUERY.actionString)
                .putExtra("query", QUERY).putExtra("callback", "test.ANSWER"), 0, 2);
        // Both starts stay queued until the handler looper idles. Running it handles them in start
        // order, so the query sees the hotspot added first.
        shadowOf(service.mServiceHandler.getLooper()).idle();

        JSONArray results = new JSONArray(KnowledgeBase.await(answers).getStringExtra("results"));
        assertEquals(1, results.length());
        assertEquals(HOTSPOT, results.getJSONObject(0).getString("h"));
    }

    @Test
    public void renameAndMassUpdateRewriteTheStore() throws Exception {
        PkgService service = KnowledgeBase.start();
        String gym = "http://echo.teltario.com/pkg/resource/gym";
        // values maps the gym subject to a JSON array holding one datatype triple, hasSubject
        // "Gym".
        String values = "{\"" + gym + "\": " + new JSONArray().put(new Triple(gym,
                "http://echo.teltario.com/pkg/schema#hasSubject", "Gym", Triple.Type.DATATYPE).toJson()) + "}";

        service.onStartCommand(new Intent(IntentType.UPDATE.actionString)
                .putExtra("update", hotspot().toJsonString()), 0, 1);
        service.onStartCommand(new Intent(IntentType.RENAME.actionString)
                .putExtra("old_uri", HOTSPOT).putExtra("new_uri", gym), 0, 2);
        service.onStartCommand(new Intent(IntentType.MASS_UPDATE.actionString).putExtra("values", values)
                .putExtra("query", "SELECT ?s ?p ?o WHERE { ?s ?p ?o FILTER (?s = <" + gym + ">) }"), 0, 3);
        shadowOf(service.mServiceHandler.getLooper()).idle();

        // The filter matches both the new and the old subject. One row means the rename left
        // nothing under HOTSPOT and the mass update left gym with only its hasSubject literal.
        List<Map<String, Object>> rows = service.getKBService().syncedQuery(new SparqlQuery(
                "SELECT ?s ?p ?o WHERE { ?s ?p ?o FILTER (?s = <" + gym + "> || ?s = <" + HOTSPOT + ">) }"), null);
        assertEquals(1, rows.size());
        assertEquals("Gym", rows.get(0).get("o"));
    }

    @Test
    public void placesUpdateReachesTheStore() throws Exception {
        PkgService service = KnowledgeBase.start();

        // handle() passes the intent to onStartCommand and idles the worker looper, so the store
        // can be queried straight after.
        ServiceDriver.handle(Robolectric.buildService(PlacesUpdateService.class).create().get(),
                new Intent().putExtra("update", hotspot().toJsonString()));

        assertEquals(1, service.getKBService().syncedQuery(new SparqlQuery(QUERY), null).size());
    }

    @Test
    public void malformedQueryAnswersWithError() throws Exception {
        PkgService service = KnowledgeBase.start();
        List<Intent> answers = KnowledgeBase.listen("test.ANSWER");

        // SELECT nothing is not a valid query, so the callback is expected to carry an error extra
        // rather than results.
        service.onStartCommand(new Intent(IntentType.QUERY.actionString)
                .putExtra("query", "SELECT nothing").putExtra("callback", "test.ANSWER"), 0, 1);
        shadowOf(service.mServiceHandler.getLooper()).idle();

        assertTrue(KnowledgeBase.await(answers).hasExtra("error"));
    }

    @Test
    public void dataProviderInsertsQueriesAndDeletes() throws Exception {
        KnowledgeBase.start();
        android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("update", hotspot().toJsonString());
        resolver.insert(IntentType.provider_uri, values);

        // The provider's selection is a query template. The test expects <VAR1> to be filled from
        // the first selection argument, which yields the hotspot's type.
        String byVariable = "SELECT ?t WHERE { <VAR1> a ?t }";
        Cursor c = resolver.query(IntentType.provider_uri, null, byVariable, new String[] {HOTSPOT}, null);
        assertTrue(c.moveToFirst());
        assertEquals("http://echo.teltario.com/pkg/schema#Hotspot", c.getString(c.getColumnIndex("t")));

        // Delete takes the subject URI as its selection; afterwards the same lookup must find no
        // rows.
        resolver.delete(IntentType.provider_uri, HOTSPOT, null);
        assertEquals(0, resolver.query(IntentType.provider_uri, null, byVariable, new String[] {HOTSPOT}, null).getCount());
    }
}
