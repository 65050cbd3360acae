/*
 * Turns knowledge-base changes into Android broadcast intents and writes derived facts back into
 * the knowledge base. Query-driven listeners and deletion listeners for calendar and all-day
 * events hand their results to two IntentQueue instances, one for creations and one for deletions.
 * Each queue broadcasts at once until a burst of adds switches it into batch mode, then releases
 * batches by size or age; its Broadcaster merges a batch into one intent per action. Modification
 * listeners broadcast directly, except that a cancelled event is passed to the matching deletion
 * listener. The photo/calendar and location listeners send Updates to kbService instead of
 * broadcasting.
 */
package com.teltario.pkgservice;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.teltario.pentagram.DeletionListener;
import com.teltario.pentagram.KBService;
import com.teltario.pentagram.Listener;
import com.teltario.pentagram.ModificationListener;
import com.teltario.pentagram.Triple;
import com.teltario.pentagram.Update;
import com.teltario.pentagram.sparql.SparqlQuery;
import com.teltario.pkgservice.calendar.CalendarSyncer;
import com.teltario.pkgservice.location.LocationInfo;
import com.teltario.pkgservice.location.LocationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PkgListenerCollection {
	private static Logger logger = LoggerFactory.getLogger(PkgListenerCollection.class);
	/**
	 * Groups a flushed batch by action so each distinct action gets a single push intent holding
	 * the rows of every CreationData with that action. Example: batches with actions A, B, A
	 * carrying 2, 1 and 3 rows give two broadcasts, A with 5 rows and B with 1. HashMap iteration
	 * leaves the order of the broadcasts unspecified.
	 */
	private static Broadcaster<CreationData> creationBroadcaster =
	new Broadcaster<PkgListenerCollection.CreationData>() {
		@Override
		public void broadcast(List<CreationData> collected, Context context) {
			Map<String, List<Map<String, Object>>> intents =
			new HashMap<String, List<Map<String, Object>>>();

			for (CreationData pair : collected) {
				List<Map<String, Object>> intent = intents.get(pair.action);
				if (intent == null) {
					intent = new ArrayList<Map<String, Object>>();
					intents.put(pair.action, intent);
				}
				intent.addAll(pair.values);
			}

			for (Map.Entry<String, List<Map<String, Object>>> entry : intents.entrySet()) {
				context.sendBroadcast(
				IntentType.createPushIntent(entry.getKey(), entry.getValue()));
			}

		}
	};
	
	/**
	 * Same grouping for deletions, except each DeletionData adds exactly one Update. Four
	 * today-event deletions in one batch therefore become one DELETED_EVENT_TODAY intent carrying
	 * four Updates.
	 */
	private static Broadcaster<DeletionData> deletionBroadcaster =
	new Broadcaster<PkgListenerCollection.DeletionData>() {
		@Override
		public void broadcast(List<DeletionData> collected, Context context) {
			Map<String, List<Update>> intentMap = new HashMap<String, List<Update>>();

			for (DeletionData pair : collected) {
				List<Update> intent = intentMap.get(pair.action);
				if (intent == null) {
					intent = new ArrayList<Update>();
					intentMap.put(pair.action, intent);
				}
				intent.add(pair.update);
			}

			for (Map.Entry<String, List<Update>> entry : intentMap.entrySet()) {
				context.sendBroadcast(
				IntentType.createDelPushIntent(entry.getKey(), entry.getValue()));
			}
		}
	};
		
	public final PkgListener relatedSmsListener;
	public final PkgListener relatedCallListener;
	public final PkgListener todayEventListener;
	public final PkgListener newAllDayEventListener;

	public final Listener<SparqlQuery> photoToCalListener;
	public final Listener<SparqlQuery> calToPhotoListener;
	public final Listener<SparqlQuery> newLocationListener;

	public final ModificationListener eventModificationListener;
	public final ModificationListener allDayEventModificationListener;

	public final DeletionListener todayEventDeletionListener;
	public final DeletionListener allDayEventDeletionListener;
	
	
	/**
	 * The two queues are locals captured by the listener subclasses, so every creation listener
	 * shares creationQueue and both deletion listeners share deletionQueue. A batch is flushed
	 * once it reaches 50 creations or 20 deletions.
	 */
	public PkgListenerCollection(final Context context,
		final KBService<SparqlQuery> kbService,
		final LocationUtils locationUtils) {
		
		final IntentQueue<CreationData> creationQueue =
		new IntentQueue<PkgListenerCollection.CreationData>(context, creationBroadcaster, 50);
		
		final IntentQueue<DeletionData> deletionQueue =
		new IntentQueue<PkgListenerCollection.DeletionData>(context, deletionBroadcaster, 20);
		
		// The VIP pattern on the sender limits rows to messages from senders typed echo:VIP. The
		// subClassOf* path accepts any subclass of echo:Message as the message type.
		relatedSmsListener = new PkgListener("new sms listener",
			"com.teltario.pkgtest.RELATED_SMS",
			"PREFIX echo: <http://echo.teltario.com/pkg/schema#> \n"+
			"PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#> \n"+
			"select ?p ?msgContent ?tel ?eventTitle ?start ?event ?organizer ?receiveTime where { \n"+
			"?msg a ?msgtype . \n"+
			"?msgtype rdfs:subClassOf* echo:Message . \n"+
			"?msg a ?msgtype . \n"+
			"?msg echo:hasSender ?p . \n"+
			"?msg echo:creationTime ?receiveTime . \n"+
			"?msg echo:hasContent ?msgContent . \n"+
			"OPTIONAL {?msg echo:fromTel ?tel} . \n"+
			"?msg echo:hasSender ?v . ?v a echo:VIP \n"+
			"}",
			Collections.singletonList(new Triple("?msg",
				          "http://echo.teltario.com/pkg/schema#hasSender", "?p", Triple.Type.RESOURCE)),
			context);

		// Only missed calls whose caller is typed echo:VIP produce rows; the phone number is
		// optional, so ?tel may be absent from a row.
		relatedCallListener = new PkgListener("new missed call listener",
			"com.teltario.pkgtest.RELATED_CALL",
			"PREFIX echo: <http://echo.teltario.com/pkg/schema#> \n"+
			"PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#> \n"+
			"SELECT ?p ?calltime ?eventTitle ?start ?event ?tel ?call ?organizer WHERE { \n"+
			"?call a echo:MissedCall . \n"+
			"?call echo:hasCaller ?p . \n"+
			"?call echo:creationTime ?calltime . \n"+
			"OPTIONAL {?call echo:fromTel ?tel } . \n"+
			"?call echo:hasCaller ?v . ?v a echo:VIP . }",
			Collections.singletonList(new Triple("?call",
				          "http://echo.teltario.com/pkg/schema#hasCaller", "?p", Triple.Type.RESOURCE)),
			context);

		// Participants are folded into one tab-separated ?participants value per event by
		// GROUP_CONCAT. The deliver override sends rows into the shared creation queue instead of
		// broadcasting them directly, tagged with the inherited callbackAction.
		todayEventListener = new PkgListener("new today's event listener",
			"com.teltario.pkgtest.NEW_EVENT_TODAY",
			"PREFIX echo: <http://echo.teltario.com/pkg/schema#> \n"+
			"PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#> \n"+
			"SELECT ?title ?start ?end ?event ?location ?participants ?note ?organizer "+
			"(GROUP_CONCAT(DISTINCT ?participant; separator=\"\t\") AS ?participants) "+
			" WHERE { \n"+
			"?event a echo:CalendarEvent . \n"+
			"?event echo:startTime ?start . \n"+
			"?event echo:endTime ?end . \n"+
			"OPTIONAL {?event echo:hasSubject ?title } . \n"+
			"OPTIONAL {?event echo:hasLocation ?location } . \n"+
			"OPTIONAL {?event echo:hasParticipant ?participant } . "+
			"OPTIONAL {?event echo:hasOrganizer ?organizer} . \n"+
			"OPTIONAL {?event echo:hasNote ?note } . \n"+
			"FILTER (bound(?event)) \n"+
			"} GROUP BY ?event ?title ?organizer ?start ?end ?note ?location",
			Collections.singletonList(new Triple("?event",
				          "http://echo.teltario.com/pkg/schema#CalendarEvent")),
			context) {
				
			@Override
			public void deliver(List<Map<String,Object>> values) {
				creationQueue.add(new CreationData(callbackAction, values));
			}
		};

		// Mirrors the today-event listener for all-day events, using startDate/endDate in place of
		// startTime/endTime, and feeds the same creation queue.
		newAllDayEventListener = new PkgListener("new all day event listener",
			"com.teltario.pkgtest.NEW_ALLDAY_EVENT",
			"PREFIX echo: <http://echo.teltario.com/pkg/schema#> \n"+
			"PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#> \n"+
			"SELECT ?title ?startDate ?endDate ?event ?location ?participants ?note ?organizer "+
			"(GROUP_CONCAT(DISTINCT ?participant; separator=\"\t\") AS ?participants) "+
			" WHERE { \n"+
			"?event a echo:AllDayEvent . \n"+
			"?event echo:startDate ?startDate . \n"+
			"?event echo:endDate ?endDate . \n"+
			"OPTIONAL {?event echo:hasSubject ?title } . \n"+
			"OPTIONAL {?event echo:hasLocation ?location } . \n"+
			"OPTIONAL {?event echo:hasParticipant ?participant } . "+
			"OPTIONAL {?event echo:hasOrganizer ?organizer} . \n"+
			"OPTIONAL {?event echo:hasNote ?note } . \n"+
			"FILTER (bound(?event)) \n"+
			"} GROUP BY ?event ?title ?organizer ?startDate ?endDate ?note ?location",
			Collections.singletonList(new Triple("?event",
				          "http://echo.teltario.com/pkg/schema#AllDayEvent")),
			context) {
				
			@Override
			public void deliver(List<Map<String,Object>> values) {
				creationQueue.add(new CreationData(callbackAction, values));
			}
		};

		// Links each photo event to every calendar event whose interval overlaps it. Two intervals
		// overlap when photoEnd > calStart and photoStart < calEnd; a photo from 10:00 to 10:30
		// and a meeting from 10:15 to 11:00 qualify, but a meeting starting at 10:30 does not.
		photoToCalListener = 
		new Listener<SparqlQuery>() {

			private SparqlQuery query =
			new SparqlQuery("PREFIX echo: <http://echo.teltario.com/pkg/schema#> \n"+
				"select ?photoEvent ?photoStart (GROUP_CONCAT(?calEvent; separator=\"\t\") AS ?calEvents) where { \n"+
				"?photoEvent a echo:PhotoEvent . \n"+
				"?photoEvent echo:startTime ?photoStart . ?photoEvent echo:endTime ?photoEnd . "+
				"OPTIONAL{ "+
				"?calEvent a echo:CalendarEvent . \n"+
				"?calEvent echo:startTime ?calStart . \n"+
				"?calEvent echo:endTime ?calEnd . \n"+
				"FILTER ( ?photoEnd > ?calStart && ?photoStart < ?calEnd )"+
				"}} GROUP BY ?photoEvent ?photoStart",
				Collections.singletonList(
					new Triple("?photoEvent","http://echo.teltario.com/pkg/schema#startTime",
						"?photoStart", Triple.Type.DATATYPE)));

				@Override
				public SparqlQuery getQuery() {
					return query;
				}

				@Override
				public void deliver(List<Map<String, Object>> values) {
					for (Map<String,Object> map : values) {
						final String photoEvent = (String)map.get("photoEvent");
						final String calEvents = (String)map.get("calEvents");
						final List<Triple> triples = new ArrayList<Triple>();
						
						// With at least one overlapping calendar event, every overlapsWith triple
						// for the photo is written as a single overwrite focused on the photo
						// event. Otherwise the row has no calendar events, and if photoStart is
						// bound the photo's overlapsWith property is deleted.
						if (photoEvent != null && calEvents != null &&
							!photoEvent.isEmpty() && !calEvents.isEmpty()) {
							// calEvents is the tab-joined GROUP_CONCAT value, so splitting on tab
							// recovers the individual calendar event URIs.
							for (String calEvent : calEvents.split("\t")) {
								triples.add(new Triple(photoEvent,
									"http://echo.teltario.com/pkg/schema#overlapsWith", calEvent,
									Triple.Type.RESOURCE));
							}
							if (!triples.isEmpty()) {
								Log.d("PKG", "associating overlapping calendar events to "+ photoEvent);
								kbService.acceptUpdate(Update.createOverwrite(triples, photoEvent));
							}
						} else {
							if (map.containsKey("photoStart")) {
								kbService.acceptUpdate(Update.createDeleteProperties(photoEvent,
									Collections.<String>emptyList(),
									Collections.singletonList("http://echo.teltario.com/pkg/schema#overlapsWith")));
							}
						}
					}
				}

				@Override
				public String toString() {
					return "photo event → calendar event listener";
				}

			};

		// Reverse direction of photoToCalListener: starts from each calendar event and collects
		// overlapping photo events with the same interval test.
		calToPhotoListener = 
		new Listener<SparqlQuery>() {

			private SparqlQuery query =
			new SparqlQuery("PREFIX echo: <http://echo.teltario.com/pkg/schema#> \n"+
				"select ?calEvent ?calStart (GROUP_CONCAT(?photoEvent; separator=\"\t\") AS ?photoEvents) where { \n"+
				"?calEvent a echo:CalendarEvent . \n"+
				"?calEvent echo:startTime ?calStart . \n"+
				"?calEvent echo:endTime ?calEnd . \n"+
				"OPTIONAL{"+
				"?photoEvent a echo:PhotoEvent . \n"+
				"?photoEvent echo:startTime ?photoStart . ?photoEvent echo:endTime ?photoEnd . "+
				"FILTER ( ?photoEnd > ?calStart && ?photoStart < ?calEnd )}}"+
				" GROUP BY ?calEvent ?calStart",
				Collections.singletonList(new Triple("?calEvent",
					"http://echo.teltario.com/pkg/schema#startTime", "?calStart", Triple.Type.DATATYPE)));

				@Override
				public SparqlQuery getQuery() {
					return query;
				}

				@Override
				public void deliver(List<Map<String, Object>> values) {
					for (Map<String,Object> map : values) {
						final String photoEvents = (String)map.get("photoEvents");
						final String calEvent = (String)map.get("calEvent");
						final List<Triple> triples = new ArrayList<Triple>();
						
						if (photoEvents != null && calEvent != null &&
							!photoEvents.isEmpty() && !calEvent.isEmpty()) {
							// The triples keep the photo event as subject and the calendar event
							// as object, the same direction photoToCalListener writes. The
							// overwrite, however, is focused on the calendar event.
							for (String photoEvent : photoEvents.split("\t")) {
								triples.add(new Triple(photoEvent,
									"http://echo.teltario.com/pkg/schema#overlapsWith",
									calEvent, Triple.Type.RESOURCE));
							}
							if (!triples.isEmpty()) {
								Log.d("PKG", "associating overlapping photo events to "+calEvent);
								kbService.acceptUpdate(Update.createOverwrite(triples, calEvent));
							}
						} else {
							// No overlapping photo was found; the overlapsWith property is removed
							// through the first list argument, where photoToCalListener passes it
							// in the second.
							if (map.containsKey("calStart")) {
								kbService.acceptUpdate(Update.createDeleteProperties(calEvent,
									Collections.singletonList("http://echo.teltario.com/pkg/schema#overlapsWith"),
									Collections.<String>emptyList()));
							}
						}
					}
				}

				@Override
				public String toString() {
					return "calendar event → photo event listener";
				}
			};

	// Recomputes the derived location facts (formal address, hotspot, POI) of events whose
	// hasLocation changed. It may also rewrite the event's location text through locationUtils.
	newLocationListener = 
	new Listener<SparqlQuery>() {
		private SparqlQuery query =
		new SparqlQuery(LocationUtils.getLocationQuery(),
						Collections.singletonList(
							new Triple("?event", "http://echo.teltario.com/pkg/schema#hasLocation",
								"?location", Triple.Type.RESOURCE)));

			@Override
			public SparqlQuery getQuery() {
				return query;
			}

			@Override
			public void deliver(List<Map<String, Object>> values) {
				logger.debug("potential for location rewrite "+values);
				// Processing only happens when the device default language is Chinese or English;
				// otherwise the rows are dropped with a warning.
				String lang = Locale.getDefault().getLanguage();
				if (lang.equals("zh") || lang.equals("en")) {
					final List<Triple> additions = new ArrayList<Triple>();
					final List<Triple> deletions = new ArrayList<Triple>();

					final Map<String, String> addressLineMap = new HashMap<String, String>();

					// collectResults aggregates the rows per event; each aggregation carries the
					// event URI, its raw location and the derived values currently stored.
					for (LocationUtils.LocationAggregation aggr : locationUtils.collectResults(values, true)) {
						logger.debug("location info found "+aggr);
						final String eventUri = aggr.event;
						final String oldLoc = aggr.location;

						// Existing derived values are queued for deletion before new ones are
						// looked up, so the single Update sent at the end replaces the old facts
						// instead of adding to them.
						for (String addr : aggr.formalAddresses) {
							deletions.add(new Triple(eventUri,
								"http://echo.teltario.com/pkg/schema#hasFormalAddress",
								addr, Triple.Type.DATATYPE));
						}
						for (String hotspot : aggr.hotspots) {
							deletions.add(new Triple(eventUri,
								"http://echo.teltario.com/pkg/schema#hasHotspot",
								hotspot, Triple.Type.RESOURCE));
						}
						for (String poi : aggr.pois) {
							deletions.add(new Triple(eventUri,
								"http://echo.teltario.com/pkg/schema#hasPoi",
								poi, Triple.Type.DATATYPE));
						}
						
						// A null LocationInfo means no lookup result: the old values are still
						// deleted but nothing is added and no rewrite happens.
						final LocationInfo locInfo = locationUtils.getLocationInfo(oldLoc);
		
						if (locInfo != null) {
							if (locInfo.formalAddress != null) {
								additions.add(new Triple(eventUri,
									"http://echo.teltario.com/pkg/schema#hasFormalAddress",
									locInfo.formalAddress, Triple.Type.DATATYPE));
								// A POI is stored only together with a formal address; a POI
								// without a formal address is dropped, although it still allows
								// the rewrite below.
								if (locInfo.poi != null) {
									additions.add(new Triple(eventUri,
										"http://echo.teltario.com/pkg/schema#hasPoi",
										locInfo.poi, Triple.Type.DATATYPE));
								}
							}
							if (locInfo.label != null) {
								additions.add(new Triple(eventUri,
									"http://echo.teltario.com/pkg/schema#hasHotspot",
									locInfo.label, Triple.Type.RESOURCE));
							}
						}
		
						// The address line is kept per event in addressLineMap, which the
						// network-available loop below reads in place of the raw location.
						final String addressLine; 
						if (locInfo != null) {
							addressLine = locInfo.addressLine;
						} else {
							addressLine = null;
						}
		
						if (addressLine != null) {
							addressLineMap.put(eventUri, addressLine);
						}
		
						if (locInfo != null) {
							logger.debug("locInfo: "+ locInfo.label);
						}
		
						// A rewrite needs a label or POI and the permission reported by
						// willRewriteLocation. CalendarSyncer.skipNextUpdate is called only after
						// rewriteLocation returns without throwing. Any exception is logged and
						// the loop moves on to the next event.
						if (locInfo != null && (locInfo.label != null || locInfo.poi != null)) {
		
							try {
								if (LocationUtils.willRewriteLocation(context)) {
									locationUtils.rewriteLocation(eventUri, addressLine, oldLoc);
									CalendarSyncer.skipNextUpdate();
								}
							} catch (Exception e) {
								logger.error("failed to retrieve event id from: "+eventUri, e);
							}
		
						}
					}

					// All events' deletions and additions go out as one Update, and only if
					// something changed.
					if (!deletions.isEmpty() || !additions.isEmpty()) {
						logger.debug("deleting location info: "+deletions);
						logger.debug("adding location info: "+additions);
						kbService.acceptUpdate(
												  new Update(additions, deletions, Collections.<String>emptyList()));
					}

					
					if (LocationUtils.isNetworkAvailable(context)) {
						for (Map<String, Object> row : values) {
							String eventUri = (String) row.get("event");
							final String addrLine = addressLineMap.get(eventUri);
							String location;
							if (addrLine != null) {
								location = addrLine;
							} else {
								location = (String) row.get("location");
							}
							if (location == null || location.isEmpty()) {
								continue;
							}
						}
					}
				
				} else {
					logger.warn("no rewrite for languages except zh and en. ");
				}
			}

			@Override
			public String toString() {
				return "change address listener";
			}
		};

	 // Reports deleted calendar events through the deletion queue under DELETED_EVENT_TODAY.
	 todayEventDeletionListener =
	new DeletionListener(Collections.singletonList(
						new Triple("PLACEHOLDER",
							"http://echo.teltario.com/pkg/schema#CalendarEvent"))) {
		@Override
		public void deliver(String deletedUri, Update update) {
			deletionQueue.add(new DeletionData("com.teltario.pkgtest.DELETED_EVENT_TODAY",
				deletedUri, update));
		}

		@Override
		public boolean additionalMatch(List<Triple> deletions, String focus) {
			boolean gotStart = false;
			boolean gotEnd = false;
			for (Triple triple : deletions) {
				if (triple.subject.equals(focus)) {
					if (triple.property.equals("http://echo.teltario.com/pkg/schema#startTime")) {
						gotStart = true;
					} else if (triple.property.equals("http://echo.teltario.com/pkg/schema#endTime")) {
						gotEnd = true;
					}
				}
			}
			return gotStart && gotEnd;
		}
	};

	 // All-day counterpart of todayEventDeletionListener. It checks startDate and endDate and uses
	 // the DELETED_ALLDAY_EVENT action.
	 allDayEventDeletionListener =
	 new DeletionListener(Collections.singletonList(
	 						new Triple("PLACEHOLDER",
	 							"http://echo.teltario.com/pkg/schema#AllDayEvent"))) {
		@Override
		public void deliver(String deletedUri, Update update) {
			deletionQueue.add(new DeletionData("com.teltario.pkgtest.DELETED_ALLDAY_EVENT",
				deletedUri, update));
		}

		@Override
		public boolean additionalMatch(List<Triple> deletions, String focus) {
			boolean gotStart = false;
			boolean gotEnd = false;
			for (Triple triple : deletions) {
				if (triple.subject.equals(focus)) {
					if (triple.property.equals("http://echo.teltario.com/pkg/schema#startDate")) {
						gotStart = true;
					} else if (triple.property.equals("http://echo.teltario.com/pkg/schema#endDate")) {
						gotEnd = true;
					}
				}
				
			}
			return gotStart && gotEnd;
		}
	};

 // Must stay after the deletion-listener assignments, because it reads todayEventDeletionListener;
 // reading a blank final field before it is assigned does not compile.
 eventModificationListener =
 createEventModListener(context, "com.teltario.pkgtest.EVENT_MODIFIED",
 					    "http://echo.teltario.com/pkg/schema#CalendarEvent",
 					    new String[]{
 					    	"http://echo.teltario.com/pkg/schema#hasParticipant",
 					    	"http://echo.teltario.com/pkg/schema#hasSubject",
 					    	"http://echo.teltario.com/pkg/schema#hasLocation",
 					    	"http://echo.teltario.com/pkg/schema#hasNote",
 					    	"http://echo.teltario.com/pkg/schema#startTime",
 					    	"http://echo.teltario.com/pkg/schema#endTime"},
 					    todayEventDeletionListener);

 // All-day events use startDate/endDate as relevant properties, and cancellations are routed to
 // allDayEventDeletionListener.
 allDayEventModificationListener =
 createEventModListener(context, "com.teltario.pkgtest.ALLDAY_EVENT_MODIFIED",
 					    "http://echo.teltario.com/pkg/schema#AllDayEvent",
 					    new String[]{
 					    	"http://echo.teltario.com/pkg/schema#hasParticipant",
 					    	"http://echo.teltario.com/pkg/schema#hasSubject",
 					    	"http://echo.teltario.com/pkg/schema#hasLocation",
 					    	"http://echo.teltario.com/pkg/schema#hasNote",
 					    	"http://echo.teltario.com/pkg/schema#startDate",
 					    	"http://echo.teltario.com/pkg/schema#endDate"},
 					    allDayEventDeletionListener);

	}

	/**
	 * Builds a ModListener that broadcasts only modifications touching at least one of
	 * validProperties, in either additions or deletions. A modification that adds cancelled = true
	 * is reported through delListener as a deletion instead.
	 */
	private ModListener
		createEventModListener(final Context context,
								final String modAction,
								final String type,
							    final String[] validProperties,
							    final DeletionListener delListener) {
		return new ModListener(modAction, type, context) {

			private HashSet<String> validSet = new HashSet<String>(Arrays.asList(validProperties));

			@Override
			public void deliver(String uri, Update update) {

				boolean isValid = false;
				boolean isCancelled = false;

				// Additions and deletions are checked together, so removing a note counts as a
				// relevant change just as adding one does.
				List<Triple> allTriples = new ArrayList<Triple>(update.additions);
				allTriples.addAll(update.deletions);

				for (Triple triple : allTriples) {
					if (validSet.contains(triple.property)) {
						isValid = true;
						break;
					}
				}

				// object.equals(true) compares against Boolean.TRUE, so only a Boolean object
				// matches; a string "true" does not. A cancellation alone, with no relevant
				// property changed, sends nothing because isValid stays false.
				for (Triple addition : update.additions) {
					if (addition.property.equals("http://echo.teltario.com/pkg/schema#cancelled") &&
						addition.object.equals(true)) {
						Log.w("PKG", "modified event is cancelled; sending delete instead");
						isCancelled = true;
						break;
					}
				}

				if (isValid && (!update.additions.isEmpty() || !update.deletions.isEmpty())) {
					if (!isCancelled) { // modification event
						super.deliver(uri, update);
						Log.w("PKG", "delivered modify intent: "+update);
					} else { // cancelled event is reported as a deletion
						// The cancelled event goes into the deletion queue through delListener's
						// deliver, with the update focused on the event URI, and is batched like
						// any other deletion.
						delListener.deliver(uri, update.withFocus(uri));
						Log.w("PKG", "delivered delete intent: "+update);
					}
				}
			}

		};
	}

	/**
	 * Turns one drained batch into broadcasts; IntentQueue calls it while holding the queue's
	 * monitor.
	 */
	private interface Broadcaster<T> {
		void broadcast(List<T> collected, Context context);
	}

	/**
	 * The timestamp is taken at construction; IntentQueue measures the 2-second batch deadline
	 * from the oldest queued item's timestamp.
	 */
	private static class CreationData implements EventData {
		public final String action;
		public final List<Map<String, Object>> values;
		public final long time;

		public CreationData(String action, List<Map<String, Object>> values) {
			this.action = action;
			this.values = values;
			this.time = System.currentTimeMillis();
		}

		@Override
		public long getTimestamp() {
			return time;
		}
	}

	/**
	 * Stores the update already focused on the deleted URI, so the broadcast Update names the
	 * event it concerns.
	 */
	private static class DeletionData implements EventData {
		public final String action;
		public final Update update;
		public final long time;

		public DeletionData(String action, String uri, Update update) {
			this.action = action;
			this.update = update.withFocus(uri);
			this.time = System.currentTimeMillis();
		}

		@Override
		public long getTimestamp() {
			return time;
        }
    }

	private interface EventData {
		long getTimestamp();
	}

	/**
	 * Broadcasts each modification at once as a single push intent; modifications never pass
	 * through an IntentQueue.
	 */
	private static class ModListener extends ModificationListener {

		public final String callbackAction;
		private final Context context;

		public ModListener(String callbackAction,
							String type,
							Context context) {
			super(type);
			this.callbackAction = callbackAction;
			this.context = context;
		}

		@Override
		public void deliver(String uri, Update update) {
			final Intent intent =
			IntentType.createModPushIntent(callbackAction, uri, update);
			Log.d("PKG", "Sent intent: "+intent.getAction());
			context.sendBroadcast(intent);
		}
	}


	/**
	 * Detects bursts over a sliding 2-second window. Each call records the current time, drops
	 * recorded times older than 2 seconds, and returns true once 20 or more remain, then clears
	 * the history. Example: 20 calls within 1.5 seconds make the 20th return true; calls 3 seconds
	 * apart never accumulate past one.
	 */
	private static class IntentQueueActivator {

		public synchronized boolean canActivate() {
			final long currentTime = System.currentTimeMillis();
			final long timeLimit = currentTime - 2 * 1000;
			pastTimes.add(currentTime);

			ListIterator<Long> iter = pastTimes.listIterator();
			for (; iter.hasNext();) {
				Long time = iter.next();
				if (time < timeLimit) {
					iter.remove();
				}
			}

			boolean ret = false;
			if (pastTimes.size() >= number) {
				pastTimes.clear(); // reset past events when active 
				ret = true;
			}

			return ret;
		}

 		private List<Long> pastTimes = new LinkedList<Long>();
		/**
		 * Static, so every activator uses the same 20-call threshold, independent of each
		 * IntentQueue's own batch limit.
		 */
		private static int number = 20;
	}

	/**
	 * Outside batch mode each add is broadcast immediately as a one-item batch. In batch mode
	 * items wait until the queue holds number items or the oldest item is more than 2 seconds old,
	 * whichever comes first.
	 */
	private static class IntentQueue<T extends EventData> {
		
		private final LinkedBlockingQueue<T> queue =
		new LinkedBlockingQueue<T>();

		private final IntentQueueActivator activator =
		new IntentQueueActivator();

		/**
		 * Read and written only while holding this queue's monitor, by add and by the idle check
		 * that leaves batch mode.
		 */
		private boolean active = false;
		private final int number;
		private final ScheduledThreadPoolExecutor executor =
		new ScheduledThreadPoolExecutor(3);

		private Context context;
		private Broadcaster<T> broadcaster;

		private ScheduledFuture<?> timeoutChecker;

		private ScheduledFuture<?> idleChecker;

		public IntentQueue(Context context, Broadcaster<T> broadcaster, int number) {
			this.context = context;
			this.broadcaster = broadcaster;
			this.number = number;
		}

		/**
		 * Drains everything queued and broadcasts it while holding the monitor, so add cannot
		 * insert mid-flush. It then schedules an idle check 2 seconds later that leaves batch mode
		 * if nothing has arrived. Any earlier idle check is cancelled first, so only the most
		 * recent flush decides when batch mode ends.
		 */
		private synchronized void sendIntents() {
			final List<T> collected = new ArrayList<T>();
			queue.drainTo(collected);
			if (!collected.isEmpty()) {
				if (idleChecker != null && !idleChecker.isDone()) {
					idleChecker.cancel(false);
				}

				broadcaster.broadcast(collected, context);

				idleChecker = executor.schedule(new Runnable() {
					@Override
					public void run() {
						synchronized (IntentQueue.this) {
							if (queue.isEmpty()) {
								active = false;
								Log.d("PKG", "exiting batch mode");
							}
						}
					}
				}, 2, TimeUnit.SECONDS);
			}
		}

		public synchronized void add(T creationPair) {
			
			// The activator is consulted only while inactive, so adds made in batch mode do not
			// count toward the next activation.
			if (!active && activator.canActivate()) {
				active = true;
				Log.d("PKG", "entering batch mode");
			}

			queue.add(creationPair);

			// The head is the oldest waiting item, and its deadline is its timestamp plus 2
			// seconds. Example: head created at t=1000 gives deadline 3000; an add at 2500 below
			// the limit keeps waiting, while an add at 3100 flushes.
			T firstElement = queue.iterator().next();
			long timeoutTime;
			if (firstElement == null) {
				timeoutTime = Long.MAX_VALUE;
			} else {
				timeoutTime = firstElement.getTimestamp() + 2 * 1000;
			}

			// Waiting requires all three: batch mode on, room left below the limit, and the head's
			// deadline not yet passed. Failing any one flushes now.
			if (active && queue.size() < number &&
				timeoutTime >= System.currentTimeMillis()) {
				// Only the item that starts a batch arms the timer, so each batch has one timeout,
				// set to fire at the head's deadline. The shared counter is raised during the send
				// and lowered in finally even if broadcasting throws.
				if (queue.size() == 1) {
					timeoutChecker = executor.schedule(new Runnable() {
						@Override
						public void run() {
							TrackedContentProvider.counter.incrementAndGet();
							try {
								Log.d("PKG", "sending new events due to scheduled timeout");
								sendIntents();
							} finally {
								TrackedContentProvider.counter.decrementAndGet();
							}
						}
					}, timeoutTime - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
				}
			} else { // send the intents
				// This call drains the queue itself, so the pending timeout is cancelled; if it
				// still ran it would find an empty queue and do nothing.
				if (timeoutChecker != null && !timeoutChecker.isDone()) {
					timeoutChecker.cancel(false);
				}
				if (active) {
					if (timeoutTime < System.currentTimeMillis()) {
						Log.d("PKG", "sending new events due to timeout");
					} else {
						Log.d("PKG", "sending new events due to full bucket");
					}
				}
				sendIntents();
			}
		}
	}

}
