/*
 * Pulls calendar events from CalendarManager and mirrors them into the knowledge base behind
 * PkgService as triples, renames and mass updates. notifyPkgForUpdateCalendar is the entry point.
 * Under SYNC_LOCK it picks a window of four days back and nine ahead, then fetches either one
 * non-recurrent event or capped windowed batches. After that it splits events into normal, all-day
 * and anniversary groups, fires anniversary broadcasts, builds new triples and rename pairs per
 * SyncHelper, and applies mass updates in dependency order. It then either broadcasts
 * exterminations for missing single events or saves the fetch boundary.
 */
package com.teltario.pkgservice.calendar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.teltario.amax.acm.calendar.CalendarManager;
import com.teltario.amax.acm.calendar.Event;
import com.teltario.amax.acm.calendar.extend.CelebrationType;
import com.teltario.pentagram.Triple;
import com.teltario.pentagram.Update;
import com.teltario.pentagram.sparql.SparqlQuery;
import com.teltario.pkgservice.IntentType;
import com.teltario.pkgservice.PkgService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.LocalDate;

public class CalendarSyncer {
	/**
	 * Orders by event id first and then by start time, so all instances of one event id sit next
	 * to each other in time order; sort() relies on this adjacency to cut the list into per-id
	 * groups.
	 */
	final private static Comparator<Event> comparator = new Comparator<Event>() {
		public int compare(Event e1, Event e2) {
			int ret = Long.valueOf(e1.id).compareTo(e2.id);
			if (ret==0) ret = e1.time.getStart().compareTo(e2.time.getStart());
			return ret;
		}
	};
	/**
	 * Guards the skipNext check and the whole fetch phase of notifyPkgForUpdateCalendar, so two
	 * syncs never query and build their windows at once.
	 */
	private static final Object SYNC_LOCK=new Object();
	static volatile boolean skipNext = false;//whether to skip the next Calendar event broadcast
	/**
	 * Locks on the class object rather than SYNC_LOCK; volatile makes the write visible, and the
	 * next notifyPkgForUpdateCalendar call clears the flag and returns without syncing.
	 */
	public synchronized static void skipNextUpdate() {
		skipNext = true;
	}

	private final Context context;
	private final CalendarManager calendarManager;
	/**
	 * Both helpers are passed the same event lists' roles: normalHelper handles timed events,
	 * allDayHelper handles all-day events without a celebration type.
	 */
	private final SyncHelper normalHelper, allDayHelper;
	
	public CalendarSyncer(Context context) {
		this.context = context;
		this.calendarManager = CalendarManager.getFailFastInstance(context);
		this.normalHelper = new NormalEventSyncHelper(context);
		this.allDayHelper = new AllDayEventSyncHelper(context);
	}
	
	/**
	 * Holds a fetched batch in query order with duplicates removed, plus whether the fetch
	 * returned fewer events than its cap.
	 */
	private static class EventResult {
		public boolean isUnderLimit=false;
		public LinkedHashSet<Event> events;
		
		private EventResult(LinkedHashSet<Event> events, boolean isUnderLimit) {
			this.events = events;
			this.isUnderLimit = isUnderLimit;
		}
		/**
		 * A list exactly at limit counts as not under limit and is kept whole; only a longer list
		 * is trimmed.
		 */
		public EventResult(List<Event> list, int limit) {
			isUnderLimit = list.size()<limit;
			//make sure all events are covered for the last day
			if (list.size()>limit) {
				int newSize = limit-1;
				// Example: limit 3 with five events, the third starting Monday 10:00, gives a
				// boundary of Tuesday 00:00; a fourth event ending Monday 15:00 is kept (newSize
				// 3), a fifth at Tuesday 09:00 stops the loop, and four events remain.
				DateTime boundary = list.get(limit-1).time.getStart().plusDays(1).withMillisOfDay(0);
				// Interval.isBefore compares the interval's end, so an extra event is kept only if
				// it ends by the boundary, and the loop stops at the first one that does not.
				for (int i=limit; i<list.size() && list.get(i).time.isBefore(boundary); ++i) {
					newSize = i;
				}
				list = list.subList(0, newSize+1);
			}
			this.events = new LinkedHashSet<Event>(list);
		}
	}
	/** 
	 * fetch events in the following <code>days</code> days from <code>start</code> day with cap <code>limit</code><br/>
	 * a query will be triggered. If result is under limit and more days, another query will be triggered.
	 * @param daysLeft: how many days left for the last query to fetch
	 */
	private EventResult findEventsFrom(DateTime start, int limit, int days, int daysLeft) {
		DateTime end=start.plusDays(days);
		// The store is asked for up to 400 events, more than the 200 cap callers pass, so
		// EventResult can see events past the cap and trim at a day edge.
		List<Event> events = calendarManager.findEventsWithLimit(CalendarUtils.createPeriodContentValue(start, end), true, 400);
		EventResult ret = new EventResult(events, limit);
        System.gc();
		
		if (ret.isUnderLimit) {
			// Because size is below limit here, (limit-1)/size is at least 1 and newDays is never
			// smaller than days; e.g. limit 200, one day, 50 events gives 199/50 = 3 days.
			int newDays;
			if (events.size()==0)
				newDays = daysLeft;
			else
				newDays = (limit-1)/events.size() * days;//calc days to get (limit) events
			
			EventResult successors;
			// Recursing with a reduced limit keeps extrapolating; otherwise one query covers all
			// daysLeft days beyond end, so the total span is days plus daysLeft.
			if (newDays<daysLeft) 
				successors = findEventsFrom(end, limit-events.size(), newDays, daysLeft-newDays);
			else {
				successors = new EventResult(calendarManager.findEventsWithLimit(CalendarUtils.createPeriodContentValue(end, end.plusDays(daysLeft)), true, 400), limit-events.size());
			    System.gc();
			}

			// The LinkedHashSet keeps the earlier batch first and drops entries equal to ones
			// already present.
			ret.events.addAll(successors.events);
			if (!successors.isUnderLimit) ret.isUnderLimit = false;
		}
		return ret;
	}
	/** 
	 * fetch events in the previous <code>days</code> days from <code>end</code> day with cap <code>limit</code>
	 * @param daysLeft: how many days left for the last query to fetch
	 */
	private EventResult findEventsTill(DateTime end, int limit, int days, int daysLeft) {
		DateTime start=end.minusDays(days);
		// Unlike findEventsFrom, the store's own cap is limit, so this result is never longer than
		// limit and needs no day trimming.
		LinkedHashSet<Event> events = new LinkedHashSet<Event>(calendarManager.findEventsWithLimit(CalendarUtils.createPeriodContentValue(start, end), false, limit));
		EventResult ret = new EventResult(events, events.size()<limit);
        System.gc();
		
		if (ret.isUnderLimit) {
			int newDays;
			if (events.size()==0)
				newDays = daysLeft;
			else
				newDays = (limit-1)/events.size() * days;//calc days to get (limit) events
			if (newDays<daysLeft) {
				EventResult successors = findEventsTill(start, limit-events.size(), newDays, daysLeft-newDays);
				ret.events.addAll(successors.events);
				if (!successors.isUnderLimit) ret.isUnderLimit = false;
			}
			else {
				// This fallback queries from start.minusDays(daysLeft) all the way to end, so it
				// overlaps the first window and relies on the set to drop repeats; the result may
				// then exceed limit.
				ret.events.addAll(calendarManager.findEventsWithLimit(CalendarUtils.createPeriodContentValue(start.minusDays(daysLeft), end), false, limit));
				if (ret.events.size()>=limit) ret.isUnderLimit = false;
	            System.gc();
			}
		}
		return ret;
	}
	/**
	 * Returns the input plus every event starting between the last event's start and the following
	 * midnight, so a cut made mid-day never leaves part of that day unsynced; an empty input is
	 * returned as an empty copy.
	 */
	private List<Event> fillTillEndOfDay(List<Event> original) {
		LinkedHashSet<Event> ret = new LinkedHashSet<Event>(original);
		if (!original.isEmpty()) {
			DateTime last = original.get(original.size()-1).time.getStart();
			DateTime boundary = last.withMillisOfDay(0).plusDays(1);
			List<Event> remainder = calendarManager.findEvents(CalendarUtils.createPeriodContentValue(last, boundary));
			for (Event e : remainder) {
				// Events returned by the period query that start at or after midnight are
				// excluded.
				if (e.time.getStart().isBefore(boundary))
					ret.add(e);
			}
		}
		
		return new ArrayList<Event>(ret);
	}
	
	/**
	 * Returns buckets of groups: each group holds the instances of one event id, and each bucket
	 * gathers an original event's group with the groups of its forks.
	 */
	@SuppressLint("UseSparseArrays") 
	private List<List<List<Event>>> sort(List<Event> events) {
		//#1 step1: get fork-original mapping
		//let original event appears first, and all forks appear later(sort by event id)
		List<Long> eventIds = new ArrayList<Long>();//event id; for query
		for (Event event : events) {
			eventIds.add(event.id);
		}
		// Ids missing from this map are treated as their own originals below.
		Map<Long,Long> originalIdMap = calendarManager.getOriginals(eventIds);

		//#2 step2: reorder
		List<Event> sortedEvents = new ArrayList<Event>(events);
		Collections.sort(sortedEvents, comparator);
		List<List<Event>> groupList = new ArrayList<List<Event>>();
		{
			long prevId=-1;
			List<Event> group = null;
			for (Event e : sortedEvents) {
				if (e.id!=prevId) {
					if (group!=null && !group.isEmpty())
						groupList.add(group);
					group = new ArrayList<Event>();
				}
				group.add(e);
				prevId = e.id;
			}
			if (group!=null && !group.isEmpty())
				groupList.add(group);
		}
		
		// Bucket order follows HashMap iteration and is unspecified, but within a bucket groups
		// keep ascending id order from sortedEvents.
		Map<Long,List<List<Event>>> forkedToOriginal = new HashMap<Long,List<List<Event>>>();
		for (List<Event> g : groupList) {
			Long key = originalIdMap.get(g.get(0).id);
			if (key==null) key = g.get(0).id;//original event's id is still key itself, though it has no knowledge about this
			List<List<Event>> groups = forkedToOriginal.get(key);
			if (groups==null) {
				groups = new ArrayList<List<Event>>();
				forkedToOriginal.put(key, groups);
			}
			groups.add(g);
		}
		
		List<List<List<Event>>> ret = new ArrayList<List<List<Event>>>();
		for (Map.Entry<Long,List<List<Event>>> entry : forkedToOriginal.entrySet()) {
			ret.add(entry.getValue());
			List<Long> ids = new ArrayList<Long>();//for debug
			for (List<Event> list: entry.getValue()) {
				ids.add(list.get(0).id);
			}
		}
		return ret;
	}
	private static class SyncResult {
		private final Map<String,List<Triple>> newValues;
		private final Map<String,String> renameMap;
		public SyncResult(Map<String,List<Triple>> newValues,
				Map<String,String> renameMap) {
			this.newValues = newValues;
			this.renameMap = renameMap;
		}
	}
	/**
	 * For each bucket it picks a sync key, compares the helper's stored intervals against the new
	 * event intervals, and collects triples per event URI. Intervals not matched by URI are then
	 * paired old-to-new as renames. With eventUris null a missing event aborts the whole sync by
	 * exception; otherwise only that bucket is skipped.
	 */
	private SyncResult getSyncResult(List<Event> events, SyncHelper helper,
			List<String> eventUris, Collection<String> derivedUris) 
			throws InconsistentEventException {
		Map<String,List<Triple>> newValues=new HashMap<String,List<Triple>>();
		Map<String,String> renameMap = new HashMap<String,String>();
		List<List<List<Event>>> sortedEvents = sort(events);

		//#1: event existence check
		List<Long> existentEventIds = new ArrayList<Long>();
		for (List<List<Event>> idGroups : sortedEvents) {
			for (List<Event> idGroup : idGroups) {
				for (Event event : idGroup) {
					existentEventIds.add(event.id);
				}
			}
		}
		//#2: keep only the ids of events that still exist
		existentEventIds = calendarManager.checkEventExistence(existentEventIds);
		// sort runs again here, so buckets are rebuilt rather than reused from sortedEvents.
		for (List<List<Event>> idGroups : sort(events)) {
			long lastCreateTime = System.currentTimeMillis();

			Map<String,Interval> oldOnes = new HashMap<String,Interval>();//event eventUri -> old interval
			Map<String,Interval> newOnes = new HashMap<String,Interval>();//event eventUri -> new interval
			String syncKey=null;
			boolean inconsistentEvent=false;
			//#1: find out sync key
			for (List<Event> idGroup : idGroups) {
				// In fork mode only groups whose original URI was requested may supply the sync
				// key; the first non-null guess wins.
				String originalUri = CalendarUtils.getUriForEventId(idGroup.get(0).id).toString();

				//try to get sync key
				if (eventUris!=null && !eventUris.contains(originalUri)) continue;
				syncKey = calendarManager.guessSyncKey(originalUri);
				if (syncKey!=null) break;
			}
			//#2: check that the events still exist, and try to get sync key
			for (List<Event> idGroup : idGroups) {
				String originalUri = CalendarUtils.getUriForEventId(idGroup.get(0).id).toString();
				if (!existentEventIds.contains(idGroup.get(0).id)) {
					Log.e("Calendar", "found inconsistent event! "+originalUri);
					if (eventUris==null)
						throw new InconsistentEventException(idGroup.get(0));
					else
						inconsistentEvent = true;
					break;
				}
				//try to get sync key
				if (eventUris!=null && !eventUris.contains(originalUri)) continue;
				syncKey = calendarManager.guessSyncKey(originalUri);
				if (syncKey!=null) break;
			}
			// A bucket with a vanished event contributes neither triples nor renames.
			if (inconsistentEvent) continue;
			
			for (List<Event> idGroup : idGroups) {
				String originalUri = CalendarUtils.getUriForEventId(idGroup.get(0).id).toString();
				if (eventUris!=null && !eventUris.contains(originalUri)) continue;
					boolean newValueRecurrent = idGroup.get(0).isRecurrent;
				//#1 get old
				//#1-1 get original's old triples, by sync-Id part as suffix(old & new have same prefix )
				if (syncKey!=null) {
					// Without a sync key only derivatives found by URI prefix count as old values.
					oldOnes.putAll(helper.getEventsWithSyncId(syncKey, originalUri));
				}
				//#1-2 get descendant's old triples, by event ID prefix (by name of descendant event file)
				oldOnes.putAll(helper.findDerivatives(originalUri));
				//#2 get new
				//#2-1 get original's new triples, directly!
				//#2-2 get descendant's new triples, in event ID prefix form (only if original is recurrent)
				{
					Iterator<Event> iterator = idGroup.iterator();
					// For a recurrent event the original URI is swapped in derivedUris for its
					// instance URIs, which massUpdate later passes to getUriSparql.
					if (newValueRecurrent && eventUris!=null) {
						derivedUris.remove(originalUri);
					}
					while (iterator.hasNext()) {
						Event event = iterator.next();
						String eventUri = originalUri;
						if (newValueRecurrent) {
							eventUri = helper.getInstanceUri(eventUri, event);
							if (eventUris!=null)
								derivedUris.add(eventUri);
						}
						newOnes.put(eventUri, event.time);
						// Every event gets an entry in newOnes, but only non-empty triple lists go
						// into newValues.
						List<Triple> triples = helper.toTriples(event, eventUri, syncKey);
						if (!triples.isEmpty()) {
							newValues.put(eventUri, triples);
						}
					}
				}

				{
					//now compare new against old to exclude none-changed triples (from new set)
					Set<String> overlaps=new HashSet<String>();
					// URIs present on both sides are unchanged in identity and are removed only
					// from the rename candidates; their triples stay in newValues.
					overlaps.addAll(oldOnes.keySet());
					overlaps.retainAll(newOnes.keySet());
					for (String uri : overlaps) {
						oldOnes.remove(uri);
						newOnes.remove(uri);
					}
				}
			}

			if (!oldOnes.isEmpty() && !newOnes.isEmpty()) {
				//rename: both old and new end after now, or (old start)==(new start)
				List<Pair> pairs = new ArrayList<Pair>();
				// A pair qualifies when both intervals end in the future or when their starts are
				// equal.
				for (Map.Entry<String, Interval> newEntry : newOnes.entrySet()) {
					Interval newInterval = newEntry.getValue();
					for (Map.Entry<String, Interval> oldEntry : oldOnes.entrySet()) {
						Interval oldInterval = oldEntry.getValue();
						if ((oldInterval.getEnd().isAfterNow() && newInterval.getEnd().isAfterNow()) ||
								(oldInterval.getStart().equals(newInterval.getStart()))) {
							pairs.add(new Pair(oldEntry, newEntry));
						}
					}
				}
				// Greedy matching by smallest start difference: e.g. old A at 10:00 with new X at
				// 10:30 and new Y at 12:00, both future, gives A→X, and then (A,Y) is dropped
				// because A is used.
				Collections.sort(pairs);
				while (!pairs.isEmpty()) {
					String oldUri = pairs.get(0).oldUri;
					String newUri = pairs.get(0).newUri;
					renameMap.put(oldUri, newUri);
					List<Pair> newPairs=new ArrayList<Pair>();
					for (Pair p : pairs) {
						// Removes every pair sharing either URI with the chosen one, so each old
						// and each new URI is renamed at most once.
						if (!p.newUri.equals(newUri) && !p.oldUri.equals(oldUri))
							newPairs.add(p);
					}
					pairs = newPairs;
				}
			}
		}
		return new SyncResult(newValues, renameMap);
	}
	/**
	 * Hands each rename to the knowledge base one by one, then sends a single broadcast listing
	 * the whole map when it is non-empty.
	 */
	private void sendRenames(Map<String, String> renameMap) {
		for (Map.Entry<String, String> entry : renameMap.entrySet()) {
			PkgService.INSTANCE.getKBService().acceptRename(entry.getKey(), entry.getValue());
		}
		if (!renameMap.isEmpty()) {
			Log.d("Calendar", "Rename = "+renameMap);
			context.sendBroadcast(IntentType.createRenameNotifyIntent("com.teltario.pkgtest.EVENT_RENAMED", renameMap));
		}
	}
	private void massUpdate(boolean blanket, Collection<String> derivedUris, 
			DateTime updateStart, DateTime updateEnd, SyncHelper helper,
			Map<String, List<Triple>> newValues) {
	    System.gc();
		// Full sync replaces by a time-window query built from the window and new keys; fork mode
		// replaces only the URIs in derivedUris.
		if (blanket) {
			PkgService.INSTANCE.getKBService().acceptMassUpdate(new SparqlQuery(helper.getBlanketSparql(updateStart, updateEnd, newValues.keySet())), newValues);
		} else {
			PkgService.INSTANCE.getKBService().acceptMassUpdate(new SparqlQuery(helper.getUriSparql(derivedUris)), newValues);
		}
	    System.gc();
	}
	
	/**
	 * Collects the URIs of all non-canceled anniversary events but broadcasts at most one: the
	 * first in list order whose date is today or later.
	 */
	private List<String> fireAnniversaryIntent(List<Event> events) {
		List<String> anniversaryUris = new ArrayList<String>();
		boolean alreadyFired=false;
		for (Event allDay : events){
			if (allDay.isCanceled()) continue;
			String originalUri = CalendarUtils.getUriForEventId(allDay.id).toString();
			if (allDay.celebrationType!=CelebrationType.Non) {
				anniversaryUris.add(originalUri);
				if (alreadyFired) continue;//already fired one, but still continue to collect data
				if (!new LocalDate(allDay.time.getStart()).isBefore(LocalDate.now())) {//so that past anniversary wont be fired
					context.sendBroadcast(IntentType.createAllDayEventIntent("com.teltario.pkgtest.ANNIVERSARY_UPDATE",
							allDay.celebrationType,
							originalUri,
							Update.createAdd(normalHelper.toTriples(allDay, originalUri, null))));
					Log.d("Calendar", "anniversary event fired:  "+originalUri);
					alreadyFired=true;
				}
			}
		}
		return anniversaryUris;
	}
	/*
	 * 1. <code>eventUris</code> != null, sync only these events
	 * 2. <code>eventUris</code> == null, all sync
	 */
	public void notifyPkgForUpdateCalendar(List<String> eventUris, boolean skipRename) {
		// All fetching and window decisions happen inside SYNC_LOCK; building triples, renames and
		// updates runs after the lock is released.
		List<Event> events = new ArrayList<Event>();
		
		LinkedHashSet<String> derivedUris = new LinkedHashSet<String>();
		DateTime updateStart, updateEnd;
		
		synchronized(SYNC_LOCK){
			if (skipNext){
				skipNext = false;
				return;
			}
			
            DateTime now = DateTime.now();
            updateStart = now.minusDays(4);
            updateEnd = now.plusDays(9);
        	boolean queryCalDB = true;//by default, query to database will be performed
        	// A single requested URI that no longer resolves leaves events empty, and a single
        	// non-recurrent one is synced alone; a recurrent one falls through to the full window
        	// query.
        	if (eventUris!=null && eventUris.size()==1) {
        		Event event = calendarManager.findEvent(eventUris.get(0));
        		if (event==null){
        			queryCalDB = false;
        		} else {
        			if (!event.isRecurrent) {//for non-recurrent event, just sync the event
        				events.add(event);
        				queryCalDB = false;
        			}
        		}
        	}
            if (queryCalDB) {
            	// Fetches up to 200 events starting with a one-day window, extended over the next
            	// nine days as needed.
            	EventResult eventResult = findEventsFrom(now, 200, 1, 9);
            	List<Event> future = new ArrayList<Event>(eventResult.events);
            	
            	Log.d("Calendar", "number of future events: "+future.size());
            	
            	// When the cap was hit, fillTillEndOfDay completes the last day and updateEnd
            	// moves to the next midnight after the last fetched start, which can pull it
            	// before the default nine days.
            	if (!eventResult.isUnderLimit) {
            		future = fillTillEndOfDay(future);
                	Log.d("Calendar", "future events are over limit! "+future.size());
                	//adjust updateEnd based on events got
                	updateEnd = future.get(future.size()-1).time.getStart().withMillisOfDay(0).plusDays(1);//so that this endDay's events will be fully synced
            	}
            	events.addAll(future);
            	
            	eventResult = findEventsTill(now, 200, 1, 4);
            	List<Event> past = new ArrayList<Event>(eventResult.events);
            	// The past query returns events in the reverse of the future query's order;
            	// reversing makes past.get(0) the earliest fetched event.
            	Collections.reverse(past);
            	
            	if (!eventResult.isUnderLimit) {
                	Log.d("Calendar", "past events are over limit! "+past.size());
                	updateStart = past.get(0).time.getStart();//so that this first day's events will be fully synced
            	}
            	events.addAll(past);
            	
            	{
            		//skip events with id<=0
            		List<Event> tempEvents = new ArrayList<Event>();
            		for (Event e : events) {
            			if (e.id<=0)
            				Log.w("Calendar", "event "+e.id+" does not exist!");
            			else
            				tempEvents.add(e);
            		}
            		events = tempEvents;
            	}
            }
            
            // derivedUris gathers the derived URIs both helpers find for each distinct requested
            // URI within the window, plus the requested URIs themselves.
            if (eventUris!=null) {//fork mode: when events are batched, they might be in different tiers:(forks vs original)*(normal vs all-days)
            	//so to union distinct
            	List<String> distinctEventUris = new ArrayList<String>(new LinkedHashSet<String>(eventUris));
    			for (String uri : distinctEventUris) {
    				derivedUris.addAll(normalHelper.getDerivedUris(uri, updateStart, updateEnd));
    				derivedUris.addAll(allDayHelper.getDerivedUris(uri, updateStart, updateEnd));
    			}
    			derivedUris.addAll(eventUris);
            } 
        }
        // Anniversaries go only to fireAnniversaryIntent; normals and all-days go through
        // getSyncResult with their own helpers.
        EventGroup group = new EventGroup(events);
        try {
        	List<String> anniversaryUris = fireAnniversaryIntent(group.anniversaries);
        	SyncResult normalResult = getSyncResult(group.normals, normalHelper, eventUris, derivedUris);
        	if (!skipRename)
        		sendRenames(normalResult.renameMap);
        	SyncResult allDayResult = getSyncResult(group.allDays, allDayHelper, eventUris, derivedUris);
        	if (!skipRename)
        		sendRenames(allDayResult.renameMap);
        	//fire by dependency
        	if (doAllDayFirst(eventUris, normalResult.newValues)) {
        		// The all-day update goes first only when doAllDayFirst holds; a full sync always
        		// updates normal events first.
        		massUpdate(eventUris==null, derivedUris, updateStart, updateEnd, allDayHelper, allDayResult.newValues);
            	massUpdate(eventUris==null, derivedUris, updateStart, updateEnd, normalHelper, normalResult.newValues);
        	} else {
            	massUpdate(eventUris==null, derivedUris, updateStart, updateEnd, normalHelper, normalResult.newValues);
            	massUpdate(eventUris==null, derivedUris, updateStart, updateEnd, allDayHelper, allDayResult.newValues);
        	}

        	// Extermination checks run only for requested URIs, while the saved boundary is
        	// updated only by a full sync.
        	if (eventUris!=null) {
        		checkForExtermination(normalResult, allDayResult, anniversaryUris, eventUris);
        	}
        	if (eventUris==null) {
        		saveWhatsNexFetchBoundary(updateEnd.getMillis(), context);
        	}
        } catch (InconsistentEventException e) {
	        	Log.e("Calendar", "Calendar sync failed at an inconsistent event!", e);
        }

	}
	//decide this rule based on: only cares about those events given by user
	private boolean doAllDayFirst(List<String> uris,
			Map<String, List<Triple>> newValues) {
		// True only in fork mode when the normal newValues are non-empty and every key is a
		// requested URI: e.g. requested [a,b] with keys {a} gives true, keys {a, a-x} gives 1 ≠ 2
		// and false.
		boolean ret=false;
		if (uris!=null) {
			Set<String> set = new HashSet<String>(uris);
			set.retainAll(newValues.keySet());
			if (set.size()>0 && set.size()==newValues.size())
				ret = true;
			else
				ret = false;
		}
		
		return ret;
	}
	/**
	 * A requested URI survives only if no produced key, rename source, rename target or
	 * anniversary URI has it as its part before the first '-'; each survivor absent from the
	 * knowledge base is broadcast as exterminated.
	 */
	private void checkForExtermination(SyncResult normalResult,
			SyncResult allDayResult, List<String> anniversaryUris, List<String> eventUris) {
		LinkedHashSet<String> temp = new LinkedHashSet<String>(eventUris);
			
		LinkedHashSet<String> existentSet = new LinkedHashSet<String>();
		existentSet.addAll(normalResult.newValues.keySet());
		existentSet.addAll(normalResult.renameMap.keySet());
		existentSet.addAll(normalResult.renameMap.values());
		existentSet.addAll(allDayResult.newValues.keySet());
		existentSet.addAll(allDayResult.renameMap.keySet());
		existentSet.addAll(allDayResult.renameMap.values());
		existentSet.addAll(anniversaryUris);
		
		for (String uri : existentSet) {
			temp.remove(uri.split("-")[0]);
		}
		
		for (String uri : temp) {
			if (!inKB(uri)) {
				Log.i("Calendar", "Deleted event not found in PKG; exterminate it! "+uri);
				// Long.parseLong throws NumberFormatException if the text after the last '/' is
				// not a decimal number.
				long eventId = Long.parseLong(uri.substring(uri.lastIndexOf('/')+1));
				
				fireExterminationEvent(eventId);
			}
		}
	}
	private void fireExterminationEvent(long id) {
		Intent intent = new Intent("com.teltario.pkgtest.EVENT_EXTERMINATED");
		intent.putExtra("eventId", id);
		context.sendBroadcast(intent);
	}
	private boolean inKB(String originalUri) {
		//escape the uri so it cannot break out of the SPARQL string literal
		String escapedUri = originalUri.replace("\\", "\\\\").replace("\"", "\\\"");
		// Matches stored CalendarEvent or AllDayEvent resources whose URI ends with the given URI,
		// optionally followed by '-' and a suffix as instance URIs are.
		String sparql = "PREFIX echo: <http://echo.teltario.com/pkg/schema#> \n" +
				"SELECT ?event WHERE { \n" +
				"{ ?event a echo:CalendarEvent } UNION { ?event a echo:AllDayEvent }  . \n" +
				"FILTER ( \n" +
				" regex(str(?event), \""+escapedUri+"(-.+)?$\") \n" +
				") \n" +
				"}";
		
		// Any non-empty result counts as present.
		return !PkgService.INSTANCE.getKBService().syncedQuery(new SparqlQuery(sparql),null).isEmpty();
		
	}
	private class EventGroup {
		public final List<Event> normals;
		public final List<Event> allDays;
		public final List<Event> anniversaries;
		
		/**
		 * Not all-day goes to normals, all-day with a celebration type to anniversaries, and every
		 * other all-day event to allDays; the lists are read-only.
		 */
		public EventGroup(List<Event> events) {
			List<Event> tempNormals = new ArrayList<Event>();
			List<Event> tempAllDays = new ArrayList<Event>();
			List<Event> tempAnniversaries = new ArrayList<Event>();
			for (Event e : events) {
				if (!e.isAllDay)
					tempNormals.add(e);
				else if (e.celebrationType!=CelebrationType.Non)
					tempAnniversaries.add(e);
				else
					tempAllDays.add(e);
			}
			
			normals = Collections.unmodifiableList(tempNormals);
			allDays = Collections.unmodifiableList(tempAllDays);
			anniversaries = Collections.unmodifiableList(tempAnniversaries);
		}
	}
	
    private static SharedPreferences getBoundaryPrefs(Context context) {
        // MODE_MULTI_PROCESS lets other processes reading these preferences see the boundary
        // written here.
        return context.getSharedPreferences("calendar-boundary", Context.MODE_MULTI_PROCESS);
    }
    private static long getDefaultFetchBoundary() {
    	// Midnight at the start of today plus seven days.
    	return DateTime.now().withMillisOfDay(0).plusDays(7).getMillis();
    }
	public static long getWhatsNextFetchBoundary(Context context) {
		return getBoundaryPrefs(context).getLong("upper-bound", getDefaultFetchBoundary());
	}
	private static void saveWhatsNexFetchBoundary(long boundary, Context context) {
		// The stored boundary never exceeds seven days from today's midnight, even when updateEnd
		// lies further out.
		boundary = Math.min(boundary, getDefaultFetchBoundary());
		getBoundaryPrefs(context).edit().putLong("upper-bound", boundary).commit();
	}
	
	private static class Pair implements Comparable<Pair>{
		public final String oldUri, newUri;
		public final long diff;
		public Pair(Map.Entry<String, Interval> oldEntry,
				Map.Entry<String, Interval> newEntry) {
			this.oldUri = oldEntry.getKey();
			this.newUri = newEntry.getKey();
			// Absolute start difference in milliseconds; compareTo orders pairs by it ascending,
			// so the closest starts are matched first.
			this.diff = Math.abs(oldEntry.getValue().getStartMillis()-newEntry.getValue().getStartMillis());
		}
		@Override
		public int compareTo(Pair another) {
			return Long.valueOf(this.diff).compareTo(another.diff);
		}
		
	}
}
