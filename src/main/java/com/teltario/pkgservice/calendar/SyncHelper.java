/*
 * Contract for a calendar sync strategy: converting an Event into triples under an instance URI,
 * looking up stored events by original URI, sync id or time window, and building SPARQL strings
 * that fetch stored event data.
 */
package com.teltario.pkgservice.calendar;

import com.teltario.amax.acm.calendar.Event;
import com.teltario.pentagram.Triple;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Interval;

public interface SyncHelper {

	List<Triple> toTriples(Event calendarEvent, String eventUri, String syncId);

	List<String> getDerivedUris(String originalUri, DateTime updateStart, DateTime updateEnd);

	Map<String, Interval> getEventsWithSyncId(String syncId, String originalUri);

	Map<String, Interval> findDerivatives(String originalUri);

	String getInstanceUri(String eventUri, Event calendarEvent);

	String getBlanketSparql(DateTime updateStart, DateTime updateEnd, Collection<String> uris);

	String getUriSparql(Collection<String> uris) ;

}
