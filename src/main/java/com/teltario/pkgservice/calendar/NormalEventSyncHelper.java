/*
 * SyncHelper for ordinary calendar events, backed by the knowledge base reached through
 * PkgService. toTriples turns an Event into triples under an instance URI formed by
 * getInstanceUri. The lookup methods run prebuilt SPARQL templates with per-call bindings through
 * the knowledge-base service's syncedQuery. The two SPARQL builders return query strings that
 * select a fixed list of event predicates, either for events in a time window or for a list of
 * URIs.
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

public class NormalEventSyncHelper implements SyncHelper {
	/**
	 * Finds stored events with a given androidUri whose interval overlaps a window; the binding
	 * supplies startBoundary as the window end and endBoundary as the window start.
	 */
	private static SparqlQuery derivedUriQuery =  new SparqlQuery("PREFIX echo: <" + "http://echo.teltario.com/pkg/schema#" + "> \n" +
					"SELECT ?event WHERE { \n" +
					"?event a echo:CalendarEvent . \n" +
					"?event echo:startTime ?start . \n" +
					"?event echo:endTime ?end . \n" +
					"?event echo:androidUri ?androidUri . \n" +
					"FILTER ( \n" +
					"?start < ?startBoundary && ?end > ?endBoundary ) \n" +
					"}", null);
	
	/**
	 * Template for events that share a syncId, returning each event's start and end.
	 */
	private static SparqlQuery syncIdQuery = new SparqlQuery("PREFIX echo: <" + "http://echo.teltario.com/pkg/schema#" + "> \n" + 
					"SELECT ?event ?start ?end WHERE { \n" +
					"?event a echo:CalendarEvent . \n" +
					"?event echo:startTime ?start . \n" +
					"?event echo:endTime ?end . \n" +
					"?event echo:syncId ?syncId . \n" +
					"}", null);
	
	/**
	 * Same pattern as derivedUriQuery but without the time filter, so every stored event with the
	 * bound androidUri is returned.
	 */
	private static SparqlQuery derivativeQuery = new SparqlQuery("PREFIX echo: <" + "http://echo.teltario.com/pkg/schema#" + "> \n" +
					"SELECT ?event ?start ?end WHERE { \n" +
					"?event a echo:CalendarEvent . \n" +
					"?event echo:startTime ?start . \n" +
					"?event echo:endTime ?end . \n" +
					"?event echo:androidUri ?androidUri \n" +
					"}", null);
	
	private final Context app;
	
	public NormalEventSyncHelper(Context context) {
		app = context;
	}
	
	@Override
	public List<Triple> toTriples(Event calendarEvent, String eventUri /*includes instance */, String syncId) {
		// The class triple comes first, then subject, location, note, syncId, androidUri and
		// cancelled from getBasicTriples, then participants and organizer, then the start and end
		// millis.
		List<Triple> addTriples = new ArrayList<Triple>();
		addTriples.add(new Triple(eventUri, "http://echo.teltario.com/pkg/schema#CalendarEvent"));

		addTriples.addAll(CalendarUtils.getBasicTriples(calendarEvent, eventUri, syncId, app));
		addTriples.addAll(CalendarUtils.getParticipantTriples(calendarEvent, eventUri, app));
		
		// Add event interval
		addTriples.add(new Triple(eventUri, "http://echo.teltario.com/pkg/schema#startTime", calendarEvent.time.getStartMillis(), Triple.Type.DATATYPE));
		addTriples.add(new Triple(eventUri, "http://echo.teltario.com/pkg/schema#endTime", calendarEvent.time.getEndMillis(), Triple.Type.DATATYPE));
		return addTriples;
	}			
	
	@Override
	public List<String> getDerivedUris(String originalUri, DateTime updateStart, DateTime updateEnd) {
		List<String> ret = new ArrayList<String>();
		SparqlQuery.Binding binding = new SparqlQuery.Binding();
		binding.add("androidUri", originalUri, Triple.Type.DATATYPE);
		// Overlap test: with a window from 100 to 200, an event from 150 to 250 matches (150 < 200
		// and 250 > 100), but one from 50 to 100 does not, since its end must be strictly after
		// 100.
		binding.add("startBoundary", updateEnd.getMillis(), Triple.Type.DATATYPE);
		binding.add("endBoundary", updateStart.getMillis(), Triple.Type.DATATYPE);
		
		List<Map<String, Object>> rows = PkgService.INSTANCE.getKBService().syncedQuery(derivedUriQuery.withBinding(binding), null);
        for (Map<String, Object> map : rows)
        	ret.add((String) map.get("event"));
        return ret;
	}	
	
	@Override
	public Map<String, Interval> getEventsWithSyncId(String syncId, String originalUri) {
		SparqlQuery.Binding binding = new SparqlQuery.Binding();
		binding.add("syncId", syncId, Triple.Type.DATATYPE);

		Map<String, Interval> ret = new HashMap<String, Interval>();
		List<Map<String, Object>> rows = PkgService.INSTANCE.getKBService().syncedQuery(syncIdQuery.withBinding(binding), null);
		for (Map<String, Object> map : rows) {
			// Keying by event URI means each URI appears at most once in the result.
			String duplicateUri = (String) map.get("event");
			// A Joda Interval with an end before its start throws IllegalArgumentException; such
			// rows are logged and left out of the map.
			try {
				Interval interval = new Interval((Long) map.get("start"), (Long) map.get("end"));
				ret.put(duplicateUri, interval);
			}
			catch (IllegalArgumentException iae) {
				Log.e("Calendar", "bad practice: ignoring intervals whose end time is before start time", iae);
			}
		}
        return ret;
	}

	@Override
	public Map<String, Interval> findDerivatives(String originalUri) {
		SparqlQuery.Binding binding = new SparqlQuery.Binding();
		binding.add("androidUri", originalUri, Triple.Type.DATATYPE);

		Map<String, Interval> ret = new HashMap<String, Interval>();
		List<Map<String, Object>> rows = PkgService.INSTANCE.getKBService().syncedQuery(derivativeQuery.withBinding(binding), null);		
		for (Map<String, Object> map : rows) {
			String duplicateUri = (String) map.get("event");
			Interval interval = new Interval((Long) map.get("start"), (Long) map.get("end"));
			ret.put(duplicateUri, interval);
		}
		return ret;
	}
	
	@Override
	public String getInstanceUri(String eventUri, Event event) {
		// The instance URI is the event URI plus '-' and the start millis, so '.../events/42'
		// starting at 5000 gives '.../events/42-5000'; getBasicTriples splits it back at the
		// hyphen.
		return eventUri + "-" + event.time.getStartMillis();
	}	
	
	@Override
	public String getBlanketSparql(DateTime updateStart, DateTime updateEnd, Collection<String> uris) {
		StringBuilder sb = new StringBuilder();
		sb.append("PREFIX echo: <" + "http://echo.teltario.com/pkg/schema#" + "> \n");
		sb.append("PREFIX rdf: <" + "http://www.w3.org/1999/02/22-rdf-syntax-ns#" + "> \n");
		sb.append("SELECT ?s ?p ?o WHERE { \n");
		sb.append("?s a echo:CalendarEvent . \n");
		sb.append("?s echo:startTime ?start . \n");
		sb.append("?s echo:endTime ?end . \n");
		sb.append("FILTER ( \n");
		// Selects events that overlap the window (start before updateEnd, end after updateStart).
		// When uris is non-empty, it also selects any listed subject regardless of time.
		sb.append("?start < " + updateEnd.getMillis() + " && ?end > " + updateStart.getMillis() + " \n");
		sb.append(uris != null && !uris.isEmpty() ? 
			"|| (?s IN " + CalendarUtils.produceInClause(uris) + ")" : "");
		sb.append(" ) \n");
	
		sb.append("?s ?p ?o . \n");
		sb.append("FILTER ( \n");
		// Only these predicates are returned; androidUri is written by getBasicTriples but is not
		// in this list.
		sb.append("?p = echo:hasParticipant || " +
		    "?p = echo:hasSubject || " +			
			"?p = echo:hasLocation || " +
		    "?p = echo:hasNote || " +
			"?p = echo:startTime || " +
		    "?p = echo:endTime || " +
		    "?p = echo:hasOrganizer || " +
		    "?p = echo:syncId || " +
		    "?p = echo:cancelled || " + 
		    "?p = rdf:type \n");
		sb.append(" ) \n");
		
		sb.append("}");
		return sb.toString();
	}
	
	@Override
	public String getUriSparql(Collection<String> uris) {
		StringBuilder sb = new StringBuilder();
		sb.append("PREFIX echo: <" + "http://echo.teltario.com/pkg/schema#" + "> \n");
		sb.append("PREFIX rdf: <" + "http://www.w3.org/1999/02/22-rdf-syntax-ns#" + "> \n");
		sb.append("SELECT ?s ?p ?o WHERE { \n");
		// uris must be non-empty for produceInClause; the IN filter limits subjects to the listed
		// URIs before the type and predicate patterns apply.
		sb.append(" FILTER (?s IN " + CalendarUtils.produceInClause(uris) + ") . \n");
		sb.append("?s a echo:CalendarEvent . \n");
		sb.append("?s ?p ?o . \n");
		sb.append("FILTER ( \n");
		sb.append("?p = echo:hasParticipant || " +
			"?p = echo:hasSubject || " +	
			"?p = echo:hasLocation || " +
		    "?p = echo:hasNote || " +
			"?p = echo:startTime || " +
		    "?p = echo:endTime || " +
		    "?p = echo:hasOrganizer || " +
		    "?p = echo:syncId || " +
		    "?p = echo:cancelled || " + 
		    "?p = rdf:type \n");
		sb.append(" )}");
		return sb.toString();
	}	
}
