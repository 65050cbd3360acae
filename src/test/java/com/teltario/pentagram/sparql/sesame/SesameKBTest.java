/*
 * Runs SesameKB on a fresh temporary directory per test and checks three things: stored triples
 * answer SPARQL queries, a failed update leaves the store usable for the next, and an update
 * reports as added only what was new, inference included. Each test shuts the store down in
 * finally.
 */
package com.teltario.pentagram.sparql.sesame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.teltario.pentagram.Triple;
import com.teltario.pentagram.Update;
import com.teltario.pentagram.sparql.SparqlQuery;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.openrdf.model.vocabulary.RDFS;

public class SesameKBTest {

    private static final String NS = "http://echo.teltario.com/pkg/schema#";

    @Test
    public void answersQueryAfterUpdate() throws Exception {
        SesameKB kb = new SesameKB(Files.createTempDirectory("kb").toFile(), false);
        try {
            String event = "http://echo.teltario.com/pkg/resource/event1";
            // The two-argument triple gives the event its class, as the query's "a" pattern shows,
            // and the other adds a literal title.
            kb.update(Update.createAdd(Arrays.asList(
                    new Triple(event, NS + "CalendarEvent"),
                    new Triple(event, NS + "title", "Review", Triple.Type.DATATYPE))));

            List<Map<String, Object>> rows = kb.query(new SparqlQuery(
                    "SELECT ?e ?t WHERE { ?e a <" + NS + "CalendarEvent> ; <" + NS + "title> ?t }"), null);

            // Bound values come back as plain strings: the resource's URI and the literal's text.
            assertEquals(1, rows.size());
            assertEquals(event, rows.get(0).get("e"));
            assertEquals("Review", rows.get(0).get("t"));
        } finally {
            kb.shutdown();
        }
    }

    @Test
    public void aFailedUpdateLeavesTheConnectionFreeForTheNext() throws Exception {
        SesameKB kb = new SesameKB(Files.createTempDirectory("kb").toFile(), true);
        try {
            String event = "http://echo.teltario.com/pkg/resource/event1";
            // Even this nonsensical command returns without throwing, as the test goes straight
            // on.
            kb.update(new Update("{\"commands\":[\"DELETE nonsense\"]}"));
            try {
                // This add fails; the later add and query show the failure did not block the
                // store.
                kb.update(Update.createAdd(Arrays.asList(new Triple(event, NS + "mark", 'x', Triple.Type.DATATYPE))));
                fail("a character is no supported datatype");
            } catch (RuntimeException expected) {
            }
            kb.update(Update.createAdd(Arrays.asList(new Triple(event, NS + "CalendarEvent"))));

            assertEquals(1, kb.query(new SparqlQuery("SELECT ?e WHERE { ?e a <" + NS + "CalendarEvent> }"), null).size());
        } finally {
            kb.shutdown();
        }
    }

    @Test
    public void queriesWithAVariablePropertyAndInferredTypedValuesAreReadRight() throws Exception {
        SesameKB kb = new SesameKB(Files.createTempDirectory("kb").toFile(), false);
        try {
            String event = "http://echo.teltario.com/pkg/resource/event1";
            // On the empty store this wildcard query already yields one substitution.
            assertEquals(1, kb.createFromSparql("SELECT ?s ?p ?o WHERE { ?s ?p ?o }").substitutions.size());

            // The start already stored under the wider property is no new inferred statement.
            kb.update(Update.createAdd(Arrays.asList(
                    new Triple(NS + "startTime", RDFS.SUBPROPERTYOF.stringValue(), NS + "time", Triple.Type.RESOURCE),
                    new Triple(event, NS + "time", 5L, Triple.Type.DATATYPE))));
            Update done = kb.update(Update.createAdd(Arrays.asList(new Triple(event, NS + "startTime", 5L, Triple.Type.DATATYPE))));
            // Only the startTime statement counts as added.
            assertEquals(1, done.additions.size());
        } finally {
            kb.shutdown();
        }
    }
}
