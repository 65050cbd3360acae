/*
 * Maps all-day calendar events to and from knowledge-base triples, storing each event's span as
 * whole-day startDate and endDate literals. It builds the triples for one event and finds stored
 * events by original Android URI, by sync id, or by overlap with an update window. It turns stored
 * rows back into Intervals keyed by event URI and produces SPARQL text that fetches the stored
 * triples a sync compares against. Update windows given as DateTimes are widened to whole days by
 * DateInterval before any date comparison. All lookups run through the knowledge-base service held
 * by PkgService.INSTANCE.
 */
package com.teltario.pkgservice.calendar;

import android.content.Context;
import android.util.Log;

import com.teltario.amax.acm.calendar.Event;
import com.teltario.pentagram.Triple;
import com.teltario.pentagram.sparql.SparqlQuery;
import com.teltario.pkgservice.PkgService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.LocalDate;

public class AllDayEventSyncHelper implements SyncHelper {

    private final Context app;

    public AllDayEventSyncHelper(Context app) {
        this.app = app;
    }

    @Override
    public List<Triple> toTriples(Event calendarEvent, String eventUri, String syncId) {
        List<Triple> addTriples = new ArrayList<Triple>();
        addTriples.add(new Triple(eventUri, "http://echo.teltario.com/pkg/schema#AllDayEvent"));
        addTriples.addAll(CalendarUtils.getBasicTriples(calendarEvent, eventUri, syncId, app));
        addTriples.addAll(CalendarUtils.getParticipantTriples(calendarEvent, eventUri, app));
        // Dates are written as ISO yyyy-MM-dd text, which sorts as text in date order, so the
        // string comparisons in the queries below behave as date comparisons.
        LocalDate startDate = new LocalDate(calendarEvent.time.getStart());
        LocalDate endDate = new LocalDate(calendarEvent.time.getEnd());
        addTriples.add(new Triple(eventUri, "http://echo.teltario.com/pkg/schema#startDate",
                startDate.toString(), Triple.Type.DATATYPE));
        addTriples.add(new Triple(eventUri, "http://echo.teltario.com/pkg/schema#endDate",
                endDate.toString(), Triple.Type.DATATYPE));
        return addTriples;
    }

    // derived events must intersect the interval
    private static SparqlQuery derivedUriQuery = new SparqlQuery(
            "PREFIX echo: <http://echo.teltario.com/pkg/schema#> \n" +
                    "SELECT ?event WHERE { \n" +
                    "?event a echo:AllDayEvent . \n" +
                    "?event echo:startDate ?startDate . \n" +
                    "?event echo:endDate ?endDate . \n" +
                    "?event echo:androidUri ?androidUri . \n" +
                    "FILTER ( \n" +
                    "?startDate < ?startBoundary && ?endDate > ?endBoundary ) \n" +
                    "}", null);

    @Override
    public List<String> getDerivedUris(String originalUri,
                                       DateTime updateStart, DateTime updateEnd) {
        // Binding startBoundary to the window's end and endBoundary to its begin turns the filter
        // into an overlap test. For a window from day 2 to day 5, an event from day 4 to day 6
        // matches (4 < 5 and 6 > 2), but one from day 5 to day 6 does not.
        DateInterval interval = new DateInterval(updateStart, updateEnd);
        SparqlQuery.Binding binding = new SparqlQuery.Binding();
        binding.add("androidUri", originalUri, Triple.Type.DATATYPE);
        binding.add("startBoundary", interval.endDate.toString(), Triple.Type.DATATYPE);
        binding.add("endBoundary", interval.beginDate.toString(), Triple.Type.DATATYPE);
        List<String> ret = new ArrayList<String>();
        List<Map<String, Object>> results = PkgService.INSTANCE.getKBService()
                .syncedQuery(derivedUriQuery.withBinding(binding), null);
        for (Map<String, Object> result: results)
            ret.add((String) result.get("event"));
        return ret;
    }

    /**
     * Whole-day form of a DateTime range: beginDate is the start's date, and endDate is exclusive
     * and rounded up when the end falls after midnight.
     */
    private static class DateInterval {

        public final LocalDate beginDate;
        public final LocalDate endDate;

        public DateInterval(DateTime updateStart, DateTime updateEnd) {
            beginDate = new LocalDate(updateStart);
            // An end at day 4, 10:30 becomes day 5 so the partial day is covered; an end at
            // exactly midnight of day 4 stays day 4.
            endDate = new LocalDate(updateEnd.plusDays(
                    (updateEnd.getMillisOfDay() > 0) ? 1 : 0));
        }
    }

    private static SparqlQuery syncIdQuery = new SparqlQuery(
            "PREFIX echo: <http://echo.teltario.com/pkg/schema#> \n" +
                    "SELECT ?event ?startDate ?endDate WHERE { \n" +
                    "?event a echo:AllDayEvent . \n" +
                    "?event echo:startDate ?startDate . \n" +
                    "?event echo:endDate ?endDate . \n" +
                    "?event echo:syncId ?syncId . \n" +
                    "}", null);

    @Override
    public Map<String, Interval> getEventsWithSyncId(String syncId, String originalUri) {
        SparqlQuery.Binding binding = new SparqlQuery.Binding();
        // Only syncId is bound, so events are matched by sync id alone.
        binding.add("syncId", syncId, Triple.Type.DATATYPE);
        return collect(syncIdQuery, binding);
    }

    private static SparqlQuery derivativeQuery = new SparqlQuery(
            "PREFIX echo: <http://echo.teltario.com/pkg/schema#> \n" +
                    "SELECT ?event ?startDate ?endDate WHERE { \n" +
                    "?event a echo:AllDayEvent . \n" +
                    "?event echo:startDate ?startDate . \n" +
                    "?event echo:endDate ?endDate . \n" +
                    "?event echo:androidUri ?androidUri \n" +
                    "}", null);

    @Override
    public Map<String, Interval> findDerivatives(String uri) {
        SparqlQuery.Binding binding = new SparqlQuery.Binding();
        binding.add("androidUri", uri, Triple.Type.DATATYPE);
        return collect(derivativeQuery, binding);
    }

    /**
     * Each row becomes an Interval from midnight of its start date to midnight of its end date in
     * the default zone. Later rows with the same event URI overwrite earlier ones.
     */
    private Map<String, Interval> collect(SparqlQuery query, SparqlQuery.Binding binding) {
        Map<String, Interval> ret = new HashMap<String, Interval>();
        List<Map<String, Object>> results = PkgService.INSTANCE.getKBService()
                .syncedQuery(query.withBinding(binding), null);
        for (Map<String, Object> result: results) {
            try {
                ret.put((String) result.get("event"), new Interval(
                        LocalDate.parse((String) result.get("startDate"))
                                .toDateTimeAtStartOfDay().getMillis(),
                        LocalDate.parse((String) result.get("endDate"))
                                .toDateTimeAtStartOfDay().getMillis()));
            } catch (IllegalArgumentException iae) {
                // Interval rejects an end before its start, and LocalDate.parse rejects malformed
                // text, both with IllegalArgumentException. Such rows are dropped and the
                // remaining rows are still returned.
                Log.e("Calendar", "bad practice: ignoring intervals whose end time is before start time", iae);
            }
        }
        return ret;
    }

    @Override
    public String getInstanceUri(String eventUri, Event event) {
        LocalDate startDate = new LocalDate(event.time.getStart());
        // Appending the start date gives instances of one event on different days separate URIs,
        // while two instances starting on the same day share one.
        return eventUri + "-" + startDate;
    }

    @Override
    public String getBlanketSparql(DateTime updateStart, DateTime updateEnd, Collection<String> uris) {
        // Selects the listed predicates of every all-day event overlapping the whole-day window,
        // plus any event whose URI is in uris when that collection is non-empty. Because the end
        // test here is inclusive, an event ending on the window's begin date is still selected.
        DateInterval interval = new DateInterval(updateStart, updateEnd);
        return "PREFIX echo: <http://echo.teltario.com/pkg/schema#> \n" +
                "PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> \n" +
                "SELECT ?s ?p ?o WHERE { \n" +
                "?s a echo:AllDayEvent . \n" +
                "?s echo:startDate ?startDate . \n" +
                "?s echo:endDate ?endDate . \n" +
                "FILTER ( \n" +
                "?startDate < \"" + interval.endDate + "\" && " +
                "?endDate >= \"" + interval.beginDate + "\" \n" +
                ((uris != null && !uris.isEmpty()) ? "|| (?s IN " + CalendarUtils.produceInClause(uris) + ")" : "") +
                " ) \n" +
                "?s ?p ?o . \n" +
                "FILTER ( \n" +
                "?p = echo:hasParticipant || " +
                "?p = echo:hasSubject || " +
                "?p = echo:hasLocation || " +
                "?p = echo:hasNote || " +
                "?p = echo:startDate || " +
                "?p = echo:endDate || " +
                "?p = echo:hasOrganizer || " +
                "?p = echo:syncId || " +
                "?p = echo:cancelled || " +
                "?p = rdf:type \n" +
                " ) \n" +
                "}";
    }

    @Override
    public String getUriSparql(Collection<String> uris) {
        // Fetches the same predicate set as getBlanketSparql, limited to the given URIs and to
        // resources typed as all-day events.
        return "PREFIX echo: <http://echo.teltario.com/pkg/schema#> \n" +
                "PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> \n" +
                "SELECT ?s ?p ?o where { \n" +
                " FILTER (?s IN " + CalendarUtils.produceInClause(uris) + ") . \n" +
                "?s a echo:AllDayEvent . \n" +
                "?s ?p ?o . \n" +
                "FILTER ( \n" +
                "?p = echo:hasParticipant || " +
                "?p = echo:hasSubject || " +
                "?p = echo:hasLocation || " +
                "?p = echo:hasNote || " +
                "?p = echo:startDate || " +
                "?p = echo:endDate || " +
                "?p = echo:hasOrganizer || " +
                "?p = echo:syncId || " +
                "?p = echo:cancelled || " +
                "?p = rdf:type \n )}";
    }
}
