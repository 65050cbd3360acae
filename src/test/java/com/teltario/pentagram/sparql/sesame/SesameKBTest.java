package com.teltario.pentagram.sparql.sesame;

import static org.junit.Assert.assertEquals;

import com.teltario.pentagram.Triple;
import com.teltario.pentagram.Update;
import com.teltario.pentagram.sparql.SparqlQuery;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class SesameKBTest {

    private static final String NS = "http://echo.teltario.com/pkg/schema#";

    @Test
    public void answersQueryAfterUpdate() throws Exception {
        SesameKB kb = new SesameKB(Files.createTempDirectory("kb").toFile(), false);
        try {
            String event = "http://echo.teltario.com/pkg/resource/event1";
            kb.update(Update.createAdd(Arrays.asList(
                    new Triple(event, NS + "CalendarEvent"),
                    new Triple(event, NS + "title", "Review", Triple.Type.DATATYPE))));

            List<Map<String, Object>> rows = kb.query(new SparqlQuery(
                    "SELECT ?e ?t WHERE { ?e a <" + NS + "CalendarEvent> ; <" + NS + "title> ?t }"), null);

            assertEquals(1, rows.size());
            assertEquals(event, rows.get(0).get("e"));
            assertEquals("Review", rows.get(0).get("t"));
        } finally {
            kb.shutdown();
        }
    }
}
