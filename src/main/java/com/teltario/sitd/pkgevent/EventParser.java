/*
 * Turns calendar-change intents and calendar query results into card rows in the content
 * provider's "juice" table. It keeps the matching notification rows in "coffee" and one comparison
 * row per recurring series in "soup" in step with those cards. parse branches on the intent
 * action; most branches build a CalendarEvent, give it a state number and pass its JSON to insert
 * with a card type. insert upserts the row by event URI and then calls notificationChecker, which
 * deletes superseded notification rows and may post a new notification. updateWeatherForecas
 * rebuilds weather cards and arms an alarm for the next refresh. Every write adds to the shared
 * static counter isContentProviderUpdate.
 */
package com.teltario.sitd.pkgevent;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.SparseArray;

import com.teltario.amax.acm.calendar.CalendarManager;
import com.teltario.amax.acm.calendar.Event;
import com.teltario.pentagram.Update;
import com.teltario.pkgservice.IntentType;
import com.teltario.pkgservice.calendar.CalendarSyncer;
import com.teltario.sitd.tool.ContactUtils;
import com.teltario.sitd.tool.TimeFormatUtil;
import com.teltario.sitd.tool.UtilityTools;
import com.teltario.sitd.whatsnext.Logger;
import com.teltario.sitd.whatsnext.contentprovider.ContentProviderUtils;
import com.teltario.sitd.whatsnext.contentprovider.WhatsNextContentProvider;
import com.teltario.sitd.whatsnext.core.PreferencesManager;
import com.teltario.sitd.whatsnext.service.ParseIntentService;
import com.teltario.sitd.whatsnext.weather.WeatherForecast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.Interval;
import org.joda.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventParser {
    /**
     * Shared counter that this class only ever adds to: affected-row counts from updates and
     * deletes, and after an insert the numeric id parsed from the last segment of the returned
     * URI. It is never reset here.
     */
    public static int isContentProviderUpdate = 0;
    /**
     * Created from the first context that reaches updateWeatherForecas and reused for every later
     * alarm, so FLAG_UPDATE_CURRENT only takes effect on that first creation.
     */
    private static PendingIntent mServiceIntent = null;

    /**
     * Splits on a tab because the queries below join participants with GROUP_CONCAT using a tab
     * separator. An empty string gives an immutable empty list, and the Arrays.asList result is
     * fixed-size. A null argument is not accepted.
     */
    public static List<String> parseParticipants(String participants) {
        return participants.isEmpty() ? Collections.<String>emptyList() :
               Arrays.asList(participants.split("\t"));
   
    }
 

    // Collects the raw contact ids of the events. Events without one are
    // looked up through ContactUtils by their event ids.
  public static List<Long> extractRawContactIdsFromEvents(
          Context context, List<Event> events) {
      List<Long> contactIds = new ArrayList<>();
      if (events == null || events.isEmpty())
          return contactIds;
      // Ids of events whose rawContactId is -1 are gathered so that their contacts can be resolved
      // in one ContactUtils call instead of one call per event.
      List<Long> eventIdOfNoCidInCaleDB = new ArrayList<>();
      for (final Event event : events) {
          if (event.rawContactId == -1) {
              eventIdOfNoCidInCaleDB.add(event.id);
          } else {
              contactIds.add(event.rawContactId);
          }
      }
    
      // The lookup is skipped entirely when every event already carries a contact id.
      if (!eventIdOfNoCidInCaleDB.isEmpty()) {
          Logger.d(">> No cid's event_id: " + eventIdOfNoCidInCaleDB);
          LongSparseArray<Long> eventIdRawIdMap =
                  ContactUtils.getRawContactIds(context, eventIdOfNoCidInCaleDB);
          for (final Long eventId : eventIdOfNoCidInCaleDB) {
              Long rawCid = eventIdRawIdMap.get(eventId);
              // A linear search finds the first event with this id, so the whole pass costs events
              // times missing ids. The break stops after that first match, so a duplicate id in
              // the list is only resolved once.
              for (final Event event : events) {
                  if (event.id == eventId) {
                      int location = events.indexOf(event);
                      // A null rawCid means the lookup map had no entry for this event. The event
                      // is left unchanged and no id is added, so the returned list can be shorter
                      // than the event list.
                      if (location == -1 || rawCid == null) {
                          Logger.i(">> Get an error raw contact_id!");
                      } else {
                          // The caller's list is changed in place: the event is replaced by a copy
                          // carrying the resolved id. That is why parseCelebrationEvent, which
                          // iterates the same list afterwards, sees the resolved rawContactId in
                          // its VIP check. The list must therefore support set().
                          events.set(location, event.withContactId(rawCid));
                          contactIds.add(rawCid);
                      }
                      break;
                  }
              }
          }
      }
      Logger.i(">> Extract contact id by name: " + contactIds);

      return contactIds;
   }
   
  /**
   * Decides which birthday and anniversary events produce celebration cards right now, based on
   * how many days away they are and the current time of day. Matching events are stamped with
   * state 6 or 7 and handed to createNewCelebrationCard. The isPeriod flag is passed through
   * unchanged to control re-notification of cards that already exist.
   */
  public static List<CalendarEvent> parseCelebrationEvent(
          Context context, List<Event> events, boolean isPeriod) {
      if(events == null)
          return Collections.emptyList();
      
      List<CalendarEvent> calendarEvents;
      SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
      // The contact setting is stored as a string preference and parsed as an int, with "1" as the
      // default. A value of 0 limits celebrations to contacts in the VIP group; any other value
      // shows all of them. A value that is not numeric makes parseInt throw.
      int contactSetting = Integer.parseInt(pref.getString(
              context.getResources().getString(2131165362), 
              "1"));
       
      List<Long> vipCids = new ArrayList<>();
      if (contactSetting == 0) {
          List<Long> contactIds = extractRawContactIdsFromEvents(context, events);
          vipCids = ContactUtils.getRawContactIdsInGroupOf(
                  context, contactIds, (ContactUtils.Group.VIP));
          Logger.i(">> VIP contact ids: " + vipCids);

          // With the VIP-only setting and no VIP contacts among these events, nothing is processed
          // and no card is created.
          if (vipCids.isEmpty())
              return Collections.emptyList();
         }
    
      calendarEvents = new ArrayList<>();
      for (final Event event : events) {
          String contentUri = CalendarContract.Events.CONTENT_URI.toString()
                  + "/" + event.id;
          Logger.d("content URI: " + contentUri);
          CalendarEvent calendarEvent = CalendarEvent.create(
                  event, contentUri, context);
          
          // The start is reinterpreted in the default zone while keeping its field values, then
          // cut to midnight. An all-day date therefore stays on the same calendar day locally.
          // Both the event start and the card start are overwritten with that midnight.
          DateTime today = DateTime.now().withMillisOfDay(0);
          DateTime eventStartDay = new DateTime(calendarEvent.getEventStartTime())
                          .withZoneRetainFields(DateTimeZone.getDefault())
                          .withMillisOfDay(0);
          calendarEvent.setEventStartTime(eventStartDay.getMillis());
          calendarEvent.setStartTime(eventStartDay.getMillis());
          // Whole days from today's midnight to the event's midnight. For an event today this is
          // 0, for tomorrow 1, and for a past event it is negative.
          int diffDay = Days.daysBetween(today, eventStartDay).getDays();
          // isBeforeTomorrow also holds for past days, such as -2. isAboveThreeDays is true only
          // at exactly 3 or exactly 7 days ahead; 2, 4, 5, 6 and 8 or more days fall through to
          // the skip branch.
          boolean isBeforeTomorrow = diffDay <= 1;
          boolean isAboveThreeDays = diffDay == 3 || diffDay == 7;
          int nowInMillisOfDay = DateTime.now().getMillisOfDay();
   
          if (isBeforeTomorrow) {
              // For an event tomorrow (diffDay 1), the card only appears between 21:00 and
              // 23:59:59.999 tonight. For today or earlier it appears at any hour. In both cases
              // the card ends at the midnight that follows the event day.
              int startNightInMillisOfDay = today.plusHours(21).getMillisOfDay();
              // today plus 24 hours minus one millisecond is 23:59:59.999, which is 86,399,999 ms
              // into the day.
              int endNightInMillisOfDay = today.plusHours(24).minus(1).getMillisOfDay();
              if ( diffDay == 1 && (nowInMillisOfDay < startNightInMillisOfDay || 
                      nowInMillisOfDay > endNightInMillisOfDay))
                      continue;
              calendarEvent.setEndTime(eventStartDay.plusDays(1).getMillis());
        
          } else if (isAboveThreeDays) {
              // eventStartDay is a midnight, so these are simply 08:00 (28,800,000 ms) and 11:00
              // (39,600,000 ms). The 3-day and 7-day reminders only fire inside that morning
              // window, and the card is set to end at 11:00 today.
              int startInMillisOfDay = eventStartDay.plusHours(8).getMillisOfDay();
              int endInMillisOfDay = eventStartDay.plusHours(11).getMillisOfDay();
              if (nowInMillisOfDay < startInMillisOfDay || nowInMillisOfDay > endInMillisOfDay)
                  continue;                   
              calendarEvent.setEndTime(today.plusHours(11).getMillis());

          } else {
              // Every other day distance produces no card and is left out of the result.
              continue;
          }
      
          try {                   
              Logger.d("ContactId: " + event.rawContactId);
              switch (event.celebrationType) {
                   case Birthday:
                      Logger.i(">> Event(" + calendarEvent.getEventId() + 
                              ") is a birthday!");
                      // With the setting at 0, only contacts found in the VIP list qualify; with
                      // any other setting every birthday is displayed.
                      boolean isDisplay = (contactSetting == 0) ? 
                              (vipCids != null && vipCids.contains(event.rawContactId)) : true;
                      if (isDisplay) {
                          Logger.i(">> Contact(" + event.rawContactId + 
                                  ") is a VIP or a Favorite!");
                          calendarEvent.setHint("Birthday");
                          // State 6 marks a birthday and state 7 an anniversary.
                          // createNewCelebrationCard maps state 7 to card type 13 and any other
                          // state to 12.
                          calendarEvent.setState(6);
                          createNewCelebrationCard(context, calendarEvent, isPeriod);
                      }
                      break;
                  
                  case Anniversary:
                      Logger.i(">> Event(" + calendarEvent.getEventId() + ") is an anniversary!");
                      boolean isDisplayAnni = (contactSetting == 0) ? 
                              (vipCids != null && vipCids.contains(event.rawContactId)) : true;
                      if(isDisplayAnni)  {
                          Logger.i(">> Contact(" + event.rawContactId + ") is a Favorite!");
                          calendarEvent.setHint("Anniversary");
                          calendarEvent.setState(7);
                          createNewCelebrationCard(context, calendarEvent, isPeriod);                   
                      }
                      break;
                  default:
                      break;
              }
              
              // The event is added to the result even when isDisplay was false or the type was
              // neither case; only card creation depends on those checks.
              calendarEvents.add(calendarEvent); 
          
          } catch (Exception e) {
              Logger.d(">> Exception: " + e.toString());
          }
          
      }
      return calendarEvents;
  }

   /**
    * Same dispatch as persistUrgentEvents. The false flag makes parse finish with a weather
    * refresh, and the returned list is discarded.
    */
   public static void persistUpcomingEvents(Context ctx, Intent intent) {
       parse(ctx, intent, false);
   }
   
   /**
    * Passing true skips the trailing weather refresh; the caller receives the events that the
    * branch built.
    */
   public static List<EventInfo> persistUrgentEvents(Context ctx,
           Intent intent) {
       return parse(ctx, intent, true);
   }

   /**
    * Overlap test between the event span and the window from today's midnight to midnight range
    * days ahead. With range 7, an event that started yesterday and ends tomorrow passes, while one
    * starting 8 days ahead fails.
    */
   private static boolean isBetweenInTimeRange(long startTime, long endTime, int range) {
       final DateTime today = DateTime.now().withMillisOfDay(0);
       return new DateTime(startTime).isBefore(today.plusDays(range))
               && new DateTime(endTime).isAfter(today);
   }

   /**
    * The intent action must be non-null, since every branch calls equals on it. Only a
    * JSONException is caught here, so a malformed feed stops the current branch but the weather
    * refresh still runs. An action that matches no branch writes nothing.
    */
   private static List<EventInfo> parse(Context ctx, Intent intent,
           boolean isSingleEvent) {
       List<EventInfo> events = new ArrayList<>();
       try {
           // This branch reloads upcoming timed and all-day events from the calendar query and
           // stores them as upcoming cards. It adds nothing to the returned list.
           if (intent.getAction().equals("com.teltario.sitd.NEXT_EVENT")) {
               insertNextEvents(ctx);
               
           } else if (intent.getAction().equals(
                   "com.teltario.pkgtest.EVENT_MODIFIED")
                   || intent.getAction().equals(
                           "com.teltario.pkgtest.ALLDAY_EVENT_MODIFIED")) {
               // Despite its name, json holds the event URI taken from the "uri" extra. The
               // "update" extra carries the Update payload whose deletions and additions hold the
               // old and new field values.
               final String json = intent.getStringExtra("uri");
               final String updateJSON = intent.getStringExtra("update");
               final Update update = new Update(updateJSON);
               final CalendarEvent event = getEventFromPkg(ctx, json);
               // Returning here inside the try also skips the weather refresh at the end of parse.
               if (event == null)
                   return events;

               // The field diff must be attached before toJSON so that the stored card and the
               // later hasSameModify comparison both see the "mod" data. The event then becomes a
               // type 3 card.
               attachModification(event, update);
               event.setState(2);          
               events.add(event);
               insert(ctx, 3, event.toJSON()); 

           } else if (intent.getAction().equals(
                   "com.teltario.sitd.pkg.EVENT_LOCATION_MISMATCHED")) {
               Logger.d(">> ACTION_EVENT_LOCATION_MISMATCHED");
               final String eventUri = intent.getStringExtra("event");
               if (eventUri != null) {
                   final CalendarEvent event = getEventFromPkg(ctx, eventUri);
                   if (event != null) {
                       // Only events that start in the future, are not all-day, and have at least
                       // one contact attendee become a type 11 card with state 4. The emptiness
                       // check reads getContactAttendess after initialContactAttendess has been
                       // called on the same event.
                       final boolean isValidEvent = event.getStartTime() 
                            > System.currentTimeMillis();
                       Logger.i(">> Suspected late event(" + 
                                event.getEventId() + ") is all day? " + event.isAllDay() + 
                                ", is overdue? " + !isValidEvent);
                       if (!event.isAllDay() && isValidEvent) {
                           final List<String> attendees = event.initialContactAttendess(ctx);
                           Logger.i(">> Suspected late event's(" + event.getEventId() +
                           ") contacts are empty? " + attendees.isEmpty());
                           if (!event.getContactAttendess().isEmpty()) { 
                               event.setEventStartTime(event.getStartTime());
                               event.setStartTime(event.getStartTime());
                               event.setState(4);
                               events.add(event);
                               Logger.i(">> Beget late event(" + 
                                       event.getEventUri() + ")");
                               insert(ctx, 11, event.toJSON());                        
                           }
                       }
                   }
               }

           } else if (intent.getAction().equals(
                   "com.teltario.pkgtest.DELETED_EVENT_TODAY")
                   || intent.getAction().equals(
                           "com.teltario.pkgtest.DELETED_ALLDAY_EVENT")) {
               CalendarManager mgr = CalendarManager.getInstance(ctx);
               List<Update> updates = IntentType.parseDeletion(intent);
               for (Update update : updates) {
                   // build the deleted event from the update
                   CalendarEvent event = deletedEvent(update.focus, update);
                   Logger.d(">> Deleted/Canceled event(update): " + event.eventUri);
                   // The URI of a recurring instance has the form "<events uri>/<id>-<instance
                   // start>". For example, ".../events/42-1700000000000" splits into id 42 and
                   // time 1700000000000, which select one occurrence; a URI without "-" is looked
                   // up whole.
                   String[] slots = event.getEventUri().split("-");
                   final Event result;
                   if (slots.length > 1) {
                       long id = Long.valueOf(slots[0].replace(
                               CalendarContract.Events.CONTENT_URI + "/", ""));
                       long time = Long.valueOf(slots[1]);
                       result = mgr.findEvent(id, time);
                   } else {
                       result = mgr.findEvent(slots[0]);
                   }
                   // When the event still exists in the calendar, for example because it was
                   // canceled rather than removed, the card is rebuilt from the live event and
                   // keeps state 5.
                   if (result != null) {
                       Logger.d(">> Deleted/Canceled event: " + result.getUri());
                       event = CalendarEvent.create(result, update.focus, ctx);
                       event.setState(5);
                   }
                   // Only an event that still exists, is marked canceled, was organized by someone
                   // else and overlaps the next 7 days becomes a type 14 card. Every other case
                   // deletes the card and its notification rows, and rebuilds the notification
                   // stack if a notification was removed.
                   boolean allowNewCard = false;
                   if (result != null && result.isCanceled()) {
                       boolean myEvent = event.isOrganizedByMyself(ctx);
                       boolean valid = isBetweenInTimeRange(event.getStartTime(),
                               event.getEndTime(), 7);
                       allowNewCard = !myEvent && valid;
                   }
                   if (!allowNewCard) { 
                       int affectedRows = delete(ctx, event.eventUri);
                       Logger.d(">> Delet " + affectedRows + " event(s) from database."); 
                       affectedRows = delete(ctx, event.eventUri, "coffee");
                       Logger.d(EventParser.class, ">> Deleted " + affectedRows + " notification record(s).");
                       if (affectedRows > 0)
                           UtilityTools.createWhatsNextNoficitaionFromStack(ctx, false);
                      
                   } else {
                       events.add(event);
                       insert(ctx, 14, event.toJSON());
                       Logger.i(">> Cancelled event(" + event.getEventId() + ")");
                   }
               }

           } else if (intent.getAction().equals(
                   "com.teltario.pkgtest.EVENT_EXTERMINATED")) {
               // When the id extra is missing, uri is empty and delete skips it, so both counts
               // are 0 and the stack is not rebuilt.
               final long eventId = intent.getLongExtra("eventId", -1);
               final String uri = (eventId != -1) ?
                       CalendarContract.Events.CONTENT_URI + "/" + eventId : "";
               int affectedRows = delete(ctx, uri);
               Logger.i(">> Delete event(" + eventId + ")");
               Logger.d(">> Delete " + affectedRows + " event(s) from database.");
      
               affectedRows = delete(ctx, uri, "coffee");
               Logger.d(">> Deleted " + affectedRows + " notification record(s).");

               if (affectedRows > 0) {
                   UtilityTools.createWhatsNextNoficitaionFromStack(ctx, false);
               }

           } else if (intent.getAction().equals(
                   "com.teltario.pkgtest.NEW_EVENT_TODAY")
                   || intent.getAction().equals(
                           "com.teltario.pkgtest.NEW_ALLDAY_EVENT")) {
               // The "feed" extra is a JSON array of event objects; entries that
               // CalendarEvent.create rejects are skipped. A start flagged abnormal sets state 8,
               // and a missing title is replaced by a string resource.
               final String feeds = intent.getStringExtra("feed");
               final JSONArray jsonArray = new JSONArray(feeds);
               for (int i = 0; i < jsonArray.length(); i++) {
                   final JSONObject json = jsonArray.getJSONObject(i);
                   final CalendarEvent event = CalendarEvent.create(ctx, json);
                   if (event != null) {
                       if (TimeFormatUtil.isAbnormalEvent(event.getStartTime())) {
                           event.setState(8);
                       }
                       if(event.title == null || event.title.isEmpty())
                           event.setTitle(ctx.getString(2131165526));
                       // Events canceled in the calendar are stored as deleted cards.
                       final CalendarManager clm = CalendarManager.getInstance(ctx);
                       final Event calendarEvent = clm.findEvent(event.getEventUri());
                       if (calendarEvent != null && calendarEvent.isCanceled()) {                   
                           Logger.d(">> Load canceled event.");
                           event.setState(5);
                           insert(ctx, 14, event.toJSON());
                       } else {
                           // Type 15 inserts a new card, or falls back to updating the existing
                           // one. Its notification handling only posts something when the start is
                           // abnormal.
                           insert(ctx, 15, event.toJSON());
                       }
                       events.add(event);
                   }
               }

           } else if (intent.getAction().equals(
                   "com.teltario.pkgtest.EVENT_RENAMED")) {
               // This inner try catches everything, so a bad rename map is logged and parse still
               // reaches the weather refresh.
               try {
                   // extract uri updates
                   final String json = intent.getStringExtra("renames");
                   final Map<String, String> updates = IntentType.mapFromJsonString(json);
                   if (updates != null && !updates.isEmpty()) {
                       String[] oldUris = updates.keySet().toArray(
                               new String[updates.size()]);
                       for (String oldUri : oldUris) {
                           String newUri = updates.get(oldUri);
                           Logger.d(">> Old Uri: " + oldUri + ", New Uri: "
                                   + newUri);
                           // The same old-to-new substitution is applied to card rows and to
                           // notification rows, so that both tables keep matching on the new URI.
                           rename(ctx, Uri.withAppendedPath(
                               WhatsNextContentProvider.CONTENT_URI,
                               "juice"), oldUri, newUri);
                           rename(ctx, Uri.withAppendedPath(
                                   WhatsNextContentProvider.CONTENT_URI,
                                   "coffee"), oldUri, newUri);
                       }
                   }
           
               } catch (Exception e) {
                   Logger.i(EventParser.class, "Rename error: " + e.toString());
                   e.printStackTrace();
               }
           } else if (intent.getAction().equals(
                   "com.teltario.pkgtest.ANNIVERSARY_UPDATE")) {
               final CalendarManager clndMgr = CalendarManager.getInstance(ctx);
               Event foundEvent = clndMgr.findEvent(intent.getStringExtra("uri"));
               if (foundEvent != null) {
                   final List<Event> celebrations = new ArrayList<Event>();
                   final int thisYear = new DateTime().getYear();
                   // A celebration stored with a start in an earlier year keeps its month, day and
                   // time but takes the current year, and is given a one-day span. Day-distance
                   // checks then work against this year's occurrence.
                   if (foundEvent.time.getStart().getYear() < thisYear) { 
                       DateTime startTime = foundEvent.time.getStart().withYear(thisYear);
                       DateTime endTime = startTime.plusDays(1);
                       foundEvent = foundEvent.withTime(new Interval(startTime, endTime));
                       Logger.i(EventParser.class, ">> Celebration event time: "
                               + startTime + " - " + endTime);
                   }
                   
                   // Three conditions let the celebration through: now is between 08:00 and 11:00,
                   // now is between 21:00 and midnight, or the event starts exactly at today's
                   // midnight in the default zone.
                   final long startDayMillis = DateTime.now().withMillisOfDay(0).getMillis();
                   final long nowMillis = DateTime.now().getMillis();
                   final boolean celebratedInMorning = nowMillis >= 
                           new DateTime(startDayMillis).plusHours(8).getMillis() && nowMillis <= 
                           new DateTime(startDayMillis).plusHours(11).getMillis();
                   final boolean celebratedInNight = nowMillis >= 
                           new DateTime(startDayMillis).plusHours(21).getMillis() && nowMillis <= 
                           new DateTime(startDayMillis).plusHours(24).getMillis();
                   boolean celebrationInToday = startDayMillis == foundEvent.time.getStartMillis();
                   Logger.i(">> Celebration: " + celebratedInMorning + 
                           ", " + celebratedInNight + ", " + celebrationInToday);
                   if (celebratedInMorning || celebratedInNight || celebrationInToday) {
                       celebrations.add(foundEvent);
                       // isPeriod is false here, so an existing card is not re-notified.
                       // parseCelebrationEvent still applies its own day-distance and VIP filters.
                       parseCelebrationEvent(ctx, celebrations, false);
                       Logger.d(">> Execute parseCelebrationEvent");
          
                   } else {
                       Logger.d(">> Exit EventParser");
                       UtilityTools.createWhatsNextNoficitaionFromStack(ctx, false);
                   }
               }
           }
       } catch (JSONException e) {
           e.printStackTrace();
       }
       // Only the upcoming path refreshes the weather cards.
       if (!isSingleEvent)
           updateWeatherForecas(ctx, false, false);
       return events;
   }
  
   /**
    * Treats null and empty text alike, so a field that is blank in one snapshot counts as absent.
    */
   private static String nonEmptyValue(String string) {
       return (string == null || string.isEmpty()) ? null : string;
   }
   
   private static void addStrMod(Mod.Field<String> field, String oldObj,
           String newObj, CalendarEvent event) {
       addMod(field, nonEmptyValue(oldObj), nonEmptyValue(newObj), event);
   }
   
   private static void addLongMod(Mod.Field<Long> field, long oldObj,
           long newObj, CalendarEvent event) {
       // Times of zero or below count as absent. For example, old 0 and new 1000 records a change
       // from null to 1000.
       addMod(field, oldObj <= 0 ? null : oldObj, newObj > 0 ? newObj : null, event);
   }
   
   /**
    * A Mod is recorded when at least one side is present; there is no equality check, so a value
    * present on both sides is recorded even if unchanged. The log line fires whenever either side
    * is null, including when both are null and nothing was recorded.
    */
   private static <T> void addMod(Mod.Field<T> field, T oldObj, T newObj,
           CalendarEvent event) {
       if (oldObj != null || newObj != null) { 
           event.addMod(new Mod<T>(field, oldObj, newObj));
       }
       if (oldObj == null || newObj == null)
           Log.e("EventParser", "abnormal time change: old value = "
                   + oldObj + "; new value = " + newObj);
   }
  
   /**
    * Two snapshots share the event's URI: one is built from the update's deletions (old values),
    * the other from its additions (new values). Each field present in either snapshot becomes a
    * Mod on the event, and it is stored in the card's JSON.
    */
   private static void attachModification(CalendarEvent event,
           Update update) {
       CalendarEvent old = CalendarEvent
               .create(event.getEventUri(), update.deletions);
       CalendarEvent now = CalendarEvent
               .create(event.getEventUri(), update.additions);

       // Title changes
       addStrMod(Mod.Field.TITLE, old.getTitle(), now.getTitle(), event);
       // Location changes
       addStrMod(Mod.Field.LOCATION, old.getLocation(), now.getLocation(), event);
       // Description changes
       addStrMod(Mod.Field.DESCRIPTION, old.getDescription(), now.getDescription(), event);
       // Time changes
       addLongMod(Mod.Field.START_TIME, old.getStartTime(), now.getStartTime(), event);
       // Time changes
       addLongMod(Mod.Field.END_TIME, old.getEndTime(), now.getEndTime(), event); 
       // All day changes
       addMod(Mod.Field.START_DATE, old.getStartDate(), now.getStartDate(), event);
       // All day changes
       addMod(Mod.Field.END_DATE, old.getEndDate(), now.getEndDate(), event);
   }
   
   /**
    * Rebuilds the weather cards from the local forecast, skips the work when the stored forecast
    * and card count are unchanged, and otherwise purges and rewrites the weather rows and may post
    * notifications. notifiObserver sends a change notification for the card table.
    * generateAbnormalWeatherCard forces the rewrite even when the last update time and unit are
    * unchanged.
    */
   public static void updateWeatherForecas(Context context, 
           boolean notifiObserver, boolean generateAbnormalWeatherCard) {
       WeatherForecast forecast = WeatherForecast.getLocalForecast(context, true);

       // Without forecast data or with the feature disabled, nothing is written and no alarm is
       // armed.
       if (forecast != WeatherForecast.NO_DATA 
               && UtilityTools.isWhatsNextEnabled(context)) {
           AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
           Intent updateWeatherIntent = new Intent(context, ParseIntentService.class);
           updateWeatherIntent.setAction("com.teltario.sitd.whatsnext.weatherupdate");
           if(mServiceIntent == null){
               mServiceIntent = PendingIntent.getService(context, 0, updateWeatherIntent,
                       PendingIntent.FLAG_UPDATE_CURRENT);
           }
           // The RTC alarm fires at the next local midnight without waking the device. Because the
           // same cached PendingIntent is reused, each call replaces the alarm set by the previous
           // one.
           am.set(AlarmManager.RTC, 
               DateTime.now().withMillisOfDay(0).plusDays(1).getMillis(),
               mServiceIntent);             
           List<WeatherEvent> weatherCards = new ArrayList<WeatherEvent>();

           // The loop runs exactly once, with i = 1, so the list always starts with the day-1
           // summary card.
           for (int i = 1; i <= 1; ++i) {
               final WeatherEvent weatherForDay = WeatherEvent.createWeatherCardForDailySummary(
                       context, forecast, i);
               weatherCards.add(weatherForDay);
           }

           // From 21:00 on, add tomorrow's abnormal weather card
           final int currentHour = DateTime.now().getHourOfDay();
           if (currentHour >= 21) { 
               final WeatherEvent abnormalWeatherCard = WeatherEvent
                       .createTomorrowAbnormalWeatherCard(context, forecast);
               if (abnormalWeatherCard != null) {
                   weatherCards.add(abnormalWeatherCard);
               }
           }

           // Fetch all current weather event
           WeatherEvent latestForecastInDB = null;
           int numberOfAffectedEvents = 0;
           // Selects weather cards (TYPE 0) that have not ended yet, within the seven-day
           // restriction, oldest first. After the loop, latestForecastInDB holds the last
           // non-abnormal row, while the count includes every row.
           String where = "END_TIME>=" + Calendar.getInstance().getTimeInMillis()
                   + " AND TYPE = 0"; 
           where += ContentProviderUtils.sevenDaysRestrict(context);
           Cursor cursor = context.getContentResolver().query(
                   Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI,
                   "juice"),
                   new String[] { "TYPE",
                           "EXTRA_INFO",
                           "END_TIME", "TIME" }, where, null,
                   "TIME ASC");

           if (cursor != null) {
               try {
                   numberOfAffectedEvents = cursor.getCount();
                   while (cursor.moveToNext()) {
                       WeatherEvent event = WeatherEvent
                               .toEvent(cursor.getString(cursor
                                       .getColumnIndex("EXTRA_INFO")));
                       if (!event.isAbnormalWeather()) {
                           latestForecastInDB = event;
                       }
                   }
               } finally {
                   cursor.close();
               }
           }
         
           // Nothing to do when the stored forecast is the same and the
           // number of weather cards is unchanged.
           if (latestForecastInDB != null 
                   && latestForecastInDB.isSameForecastAs(weatherCards.get(0))
                   && numberOfAffectedEvents == weatherCards.size())
               return;

           // Add AQI warning message if needed 
           if (forecast.isAirPolluted()){
               final WeatherEvent todayAQIAbnormalCard = PollutedAirWarning
                       .newAQIWarningCard(context, forecast);
               if (todayAQIAbnormalCard != null) {
                   weatherCards.add(todayAQIAbnormalCard);
               }
           }
         
           if (!weatherCards.isEmpty()) {              	              
               final boolean currentTemperatureUnit = forecast.isCelciusUnit();
               final boolean previousTemperatureUnit = PreferencesManager
                       .getBooleanPref(context, "weatherUseCelciusUnit", 
                               currentTemperatureUnit);
               final long lastTomorrowWeatherUpdateTime = 
                       PreferencesManager.getLongPref(context, 
                               "lastWeatherUpdateTime", Long.MIN_VALUE);
               final WeatherEvent firstWeatherEventToUpdate = 
                       weatherCards.get(0);
               // The rewrite runs when it is forced, when the stored time lies in the future, when
               // the new card's last update differs, or when the unit changed. The Long.MIN_VALUE
               // default makes the first run differ unless getLastUpdate returns that same value.
               if (generateAbnormalWeatherCard 
                       || lastTomorrowWeatherUpdateTime > System.currentTimeMillis()
                       || (firstWeatherEventToUpdate.getLastUpdate() != lastTomorrowWeatherUpdateTime)
                       || (currentTemperatureUnit != previousTemperatureUnit)) {
                   // Record the update time and the unit for detecting whether to 
                   // update the weather card next time
                   PreferencesManager.setLogPref(context, 
                           "lastWeatherUpdateTime", 
                           firstWeatherEventToUpdate.getLastUpdate());
                   PreferencesManager.setBooleanPref(context, 
                           "weatherUseCelciusUnit", 
                           currentTemperatureUnit); 

                   // Purge old weather card
                   boolean needUpdateNotifiation = purgeOutdatedWeatherCard(context);

                   // Add current weather information into the database
                   boolean showAbnormalWeatherSetting = true;
                   SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                   // When the preference equals this particular resource string, cards are still
                   // written but abnormal-weather notifications are suppressed.
                   String showWeatherValue = pref.getString(context.getString(2131165365), 
                           context.getString(2131165366));
                   if(showWeatherValue.equals(context.getString(2131165369))) {
                       showAbnormalWeatherSetting = false;
                   }

                   for (final WeatherEvent weatherCard : weatherCards) {
                       JSONObject json = weatherCard.asJSON();
                       // The card is written before the visibility check. For type 16 the check
                       // therefore counts rows that include this new one, subject to
                       // deleteRecordRestrict.
                       insert(context, weatherCard.type, json.toString());
                       boolean visible = true;
                      
                       if (weatherCard.type == 16) {
                           visible = existVisibleAqiAppCard(context);
                       }
                      
                       if (weatherCard != null
                               && weatherCard.needToNotify()
                               && showAbnormalWeatherSetting
                               && visible) {
                           UtilityTools.createWhatsNextNotification(context, null, 
                                   weatherCard, "com.teltario.sitd.pkg.WEATHER", 0);
                           // Posting a notification clears the rebuild flag, so a rebuild only
                           // happens when the purge removed notifications and nothing new was
                           // posted.
                           needUpdateNotifiation = false; 
                       }
                   }

                   if (needUpdateNotifiation) {
                       UtilityTools
                               .createWhatsNextNoficitaionFromStack(context, false);
                   }

                   if (notifiObserver) {
                       context.getContentResolver()
                               .notifyChange(
                                       Uri.withAppendedPath(
                                               WhatsNextContentProvider.CONTENT_URI,
                                               "juice"), null);
                   }
               }
           }
       }
   }

   /**
    * Counts AQI cards (type 16) that pass deleteRecordRestrict. A null cursor counts as no card.
    */
   private static boolean existVisibleAqiAppCard(Context context) {
       String where = "TYPE = 16"
               + ContentProviderUtils.deleteRecordRestrict();
       Cursor cursor = context.getContentResolver().query(
               Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI,
                       "juice"), null, where, null, null);
       int affectedRow = 0;
       if (cursor != null) {
           try {
               affectedRow = cursor.getCount();
           } finally {
               cursor.close();
           }
       }
       return affectedRow > 0;
   }

   /**
    * Steps 1 and 2 delete AQI and weather cards that pass deleteRecordRestrict, together with all
    * of their notification rows. Only the notification deletions are counted. Steps 3 and 4 then
    * delete the remaining cards of both types that todayExcludedRestrict selects.
    */
   private static boolean purgeOutdatedWeatherCard(Context context) {
       // Returns whether any weather notification was removed.
       Uri juice_uri = Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI,
                       "juice");
       Uri coffee_uri = Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI,
                       "coffee");               

       int totalAffectedRow = 0;
       // (1) Remove AQI cards and their notifications
       context.getContentResolver()
               .delete(juice_uri,
                       "TYPE=?"
                       + ContentProviderUtils.deleteRecordRestrict(),
                       new String[] { String.valueOf(16) });
       totalAffectedRow += context.getContentResolver().delete(coffee_uri,
               "TYPE=?",
               new String[] { String.valueOf(16) });

       // (2) Remove weather cards and their notifications
       context.getContentResolver().delete(juice_uri,
               "TYPE=?" 
               + ContentProviderUtils.deleteRecordRestrict(),
               new String[] { String.valueOf(0) });
       totalAffectedRow += context.getContentResolver().delete(coffee_uri,
               "TYPE=?",
               new String[] { String.valueOf(0) });    

       // (3) Remove AQI cards (today excluded)
       context.getContentResolver().delete(juice_uri, 
               "TYPE=?"
               + ContentProviderUtils.todayExcludedRestrict(),
               new String[] { String.valueOf(16) });
     
       // (4) Remove weather cards (today excluded)
       context.getContentResolver().delete(juice_uri,
               "TYPE=?" 
               + ContentProviderUtils.todayExcludedRestrict(),
               new String[] { String.valueOf(0) });
       
       return totalAffectedRow > 0;
   }

   /**
    * Backslashes are removed because the URI may arrive with JSON-escaped slashes ("\/"). The card
    * is built from the update's deletions, that is, the values the event had before removal, and
    * gets state 5.
    */
   static CalendarEvent deletedEvent(String uri, Update update) {
       final CalendarEvent event = CalendarEvent.create(uri.replace("\\", ""), update.deletions);
       event.setState(5);
       Logger.i(EventParser.class, "deletedEvent id: " + event.getEventId());
       return event;
   }
   
   /**
    * Central upsert for every card type. It matches an existing row, per type, by event URI text
    * in EXTRA_INFO or by type and time, updates it, and falls back to insert where the type
    * allows. Then, for recurring series or changed rows, it drives notificationChecker. Malformed
    * JSON or an unknown type writes nothing. Types 7 and 15 return early after their own insert
    * and never reach the notification logic.
    */
   public static void insert(Context context, int type, String contentExtraInfo) {
       Uri uri = Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI,
               "juice");
       JSONObject jsonObj = null;
       try {
           jsonObj = new JSONObject(contentExtraInfo);
       } catch (JSONException e) {
           Logger.w("parse json erro");
           return;
       }

       String evnetUri = jsonObj.optString("eventUri");
       // EXTRA_INFO stores JSON, where org.json writes "/" as "\/", so the URI is escaped the same
       // way. The surrounding quotes in the pattern stop ".../events/4" from matching
       // ".../events/42".
       evnetUri = evnetUri.replaceAll("/", "\\\\/");
       String where = "EXTRA_INFO like ?";
       String[] whereArgs = { "%\"" + evnetUri + "\"%" };
       ContentValues contentValues = new ContentValues();
       // TIME and END_TIME come from startTime and endTime, and become 0 when the JSON lacks them.
       contentValues.put("TYPE", type);
       contentValues.put("TIME",
               jsonObj.optLong("startTime"));
       contentValues.put("END_TIME",
               jsonObj.optLong("endTime"));
       contentValues.put("TITLE",
               jsonObj.optString("title"));
       contentValues.put("CONTENT",
               jsonObj.optString("content"));
       contentValues.put("EXTRA_INFO",
               contentExtraInfo);
       
       switch (type) {
       // Weather cards are matched by type and exact time span instead of by URI, and CONTENT
       // holds the hint text.
       case 0:
           where = "TYPE=" + type + " AND TIME=" + contentValues.getAsLong("TIME")
                   + " AND END_TIME = " + contentValues.getAsLong("END_TIME");
           whereArgs = null;
           contentValues.put("CONTENT", jsonObj.optString("hint"));
           break;

       // Types 3, 11 and 14 restrict the match to the event-card types, so each event keeps a
       // single event card whose TYPE is switched in place by the update below.
       case 3:
           where += " AND TYPE in (3,7,15,11,14)";
           break;

       // Type 7 only inserts when no event card for the URI exists. An existing card is never
       // overwritten, and notification handling is skipped.
       case 7: {
           where += " AND TYPE in (3,7,15,11,14)";
           boolean isSame = false;
           Cursor cursor = context.getContentResolver().query(uri, null, where, whereArgs, null);
           if (cursor != null) {
               try {
                   isSame = cursor.getCount() > 0; 
               } finally {
                   cursor.close();
               }
           }

           if (!isSame) {
               try {
                   Uri insertReturnUri = context.getContentResolver().insert(uri, contentValues);
                   // The new row id is the last path segment of the returned URI; a null URI or a
                   // non-numeric segment ends in the catch.
                   int retreiveId = Integer.parseInt(insertReturnUri.getPath().split("/")[insertReturnUri.getPath().split("/").length-1]);
                   isContentProviderUpdate += retreiveId;
               } catch (Exception e) {
                   Logger.w("insert data fail");
               }
           }
           return;
       }

       case 11:
           where += " AND TYPE in (3,7,15,11,14)";
           break;

       // Celebration types keep the URI-only clause, so the update can hit any row whose
       // EXTRA_INFO contains the quoted URI.
       case 12:
       case 13:
           break;

       case 14:
           where += " AND TYPE in (3,7,15,11,14)";
           break;

       // When a canceled card (type 14) exists for the URI, every card for that URI is deleted and
       // the new card inserted. The URI is unescaped first because delete escapes it again.
       // Otherwise a new row is inserted only when no event card exists. A successful insert
       // returns; an existing card breaks to the shared update path.
       case 15: {
           where += " AND TYPE in (3,7,15,11,14)";
           boolean notInCaleDB = true;
           if (isCancelled(context, evnetUri)) {
               Logger.w("event with the same uri is cancelled; discarding it");
               delete(context, evnetUri.replace("\\/", "/"));
           } else {
               Cursor cursor = context.getContentResolver().query(uri, null, where, whereArgs, null);
               try {
                   notInCaleDB = cursor.getCount() <= 0; 
               } finally {
                   cursor.close();
               }
           }

           if (notInCaleDB) {
               Uri insertReturnUri = context.getContentResolver().insert(uri, contentValues);
               try {
                   int retreiveId_upcoming = Integer.parseInt(insertReturnUri.getPath().split("/")[insertReturnUri.getPath().split("/").length-1]);
                   isContentProviderUpdate += retreiveId_upcoming;
                   return;
               } catch (Exception e) {
                   Logger.w("insert data fail");
               }
           } else {
               Logger.w("There is already an id exist before insert a new event.");
           }
           break;
       }

       // Only one AQI card is kept: any existing type 16 row is overwritten.
       case 16:
           where = "TYPE=" + type;
           whereArgs = null;
           contentValues.put("CONTENT", jsonObj.optString("hint"));
           break;

       default:
           Logger.w("no card type matched.");
           return;
       }
      
       
       int tooEarlyAffectedRow = 0;
       // Records whether a canceled card for this URI existed before the update rewrites it; a
       // cancellation that was already stored stops below without notifying again.
       if (type == 3
               || type == 11
               || type == 14) {
           // Count canceled cards which have the same event uri
           // as the inserted one
           String too_early_cardSelection = "EXTRA_INFO like ?";
           too_early_cardSelection += " AND TYPE in (14)";
           Cursor too_early_cardCursor = context.getContentResolver().query(
                   uri, null, too_early_cardSelection,
                   new String[] { "%\"" + evnetUri + "\"%" }, null);
           if (too_early_cardCursor != null) {
               try {
                   tooEarlyAffectedRow = too_early_cardCursor.getCount();
               } finally {
                   too_early_cardCursor.close();
               }
           }
       }
       
     
       // The update overwrites every column, TYPE included, of all rows that the per-type clause
       // matched.
       int affectedRows = context.getContentResolver()
               .update(uri, contentValues, where, whereArgs); 
      
      
       if ((tooEarlyAffectedRow == 0) && (affectedRows > 0)) {
           Logger.d(">>>>> [Duplicate Event Issue blocked], type=" + type);
       }
      
       isContentProviderUpdate += affectedRows;
       // Any type other than 3 falls back to an insert when nothing matched. A modification for an
       // event that has no card is therefore dropped without a row.
       if ((type != 3) && (affectedRows == 0)) {
           Logger.i("update fail, try to insert data");
           Uri insertReturnUri = context.getContentResolver().insert(uri, contentValues);
           try {
               // affectedRows is reused to hold the new row id, so the non-recurring check below
               // treats a successful insert as a change.
               affectedRows = Integer.parseInt(insertReturnUri
                       .getPath().split("/")[insertReturnUri.getPath()
                       .split("/").length - 1]);
               isContentProviderUpdate += affectedRows;
           } catch (Exception e) {
               Logger.w("insert data fail");
           }
       }
       
       if (tooEarlyAffectedRow > 0 && type == 14) {
           return;
       } 
     
       // For a recurring series, the "soup" table keeps one comparison JSON per series id. That
       // record decides whether a new instance should refresh the series' notifications.
       String recurrentEventId = getRecurrentEventId(jsonObj);
       if (recurrentEventId != null) {
           JSONObject sameRecurrentEvent = getSameRecurrentEvent(context, jsonObj, recurrentEventId);

           if (sameRecurrentEvent != null) {
               // With a stored record, a type 3 change whose mod differs from the stored one
               // replaces the record and is checked for notifications at once. A matching type 3
               // change and type 14 go on to the earlier-instance test, and all other types stop
               // here.
               switch (type) {
               case 3:
                   if (!hasSameModify(sameRecurrentEvent, jsonObj)) {
                       updateComparsionTable(context, jsonObj,
                               recurrentEventId, ACCESS_COMPARSION_TABLE.update);
                       notificationChecker(context, type, jsonObj);
                       return;
                   }    
                   break;
               case 14:
                   break;
               default:
                   return;
               }
               // All-day instances (those with a startDate) and instances earlier than the stored
               // one refresh the series' notification rows and become the new comparison record.
               if (isAllDayRecurrentEvent(jsonObj)
                       || isEarierEvent(sameRecurrentEvent, jsonObj)) {
                   updateNotification(context, jsonObj);
                   updateComparsionTable(context, jsonObj, recurrentEventId,
                           ACCESS_COMPARSION_TABLE.update);
               }
           } else {
               updateComparsionTable(context, jsonObj, recurrentEventId,
                       ACCESS_COMPARSION_TABLE.insert);
               notificationChecker(context, type, jsonObj);
           }
       } else {
           if (affectedRows > 0) {
               notificationChecker(context, type, jsonObj);
           }
       }

   }
   
   /**
    * Returns the series id for a recurring-instance URI and null otherwise. A last segment of "42"
    * is all digits and gives null; "42-1700000000000" gives "42"; "abc-1" gives null because "abc"
    * is not all digits.
    */
   public static String getRecurrentEventId(JSONObject json) {
       String recurrentId = null;
       String eventId;
       try {
           eventId = Uri.parse(json.optString("eventUri")).getLastPathSegment();
       } catch (NullPointerException e1) {
           Logger.d("Occur NPE when fetch event ID");
           return recurrentId;
       }

       // Only ids of the form "<id>-<time>" belong to recurrent events
       if (eventId != null && !TextUtils.isDigitsOnly(eventId)) {
           eventId = eventId.split("-")[0];
           if (TextUtils.isDigitsOnly(eventId)) {
               recurrentId = eventId;
           }
       }
       return recurrentId;
   }

   /**
    * Reads the stored comparison JSON for a series id from "soup". A null cursor, a missing row,
    * null CONTENT or unparseable JSON all give null.
    */
   private static JSONObject getSameRecurrentEvent(Context context,
           JSONObject evventJson, String eventId) {
       JSONObject sameJson = null;
       Uri uri = Uri.withAppendedPath(
               WhatsNextContentProvider.CONTENT_URI,
               "soup");
       String selection = "_ID=?";
       String[] selectionArgs = { eventId };

       Cursor cursor = context.getContentResolver().query(uri, null, selection,
               selectionArgs, null);
       if (cursor == null) {
           return null;
       }
       try {
           if (cursor.getCount() > 0) {
               cursor.moveToFirst();
               String content = cursor.getString(cursor
                       .getColumnIndex("CONTENT"));
               if (content == null) {
                   Logger.w("fetch null from comparison table");
                   return null;
               }
               sameJson = new JSONObject(content);
           }
       } catch (JSONException e2) {
           Logger.w("Parse same json error");
       } finally {
           if (cursor != null) {
               cursor.close();
           }
       }
       return sameJson;
   }

   /**
    * Compares the "mod" data of a stored and a new instance, with backslashes removed from both
    * strings before parsing. It returns false when the mods do not parse, when any of location,
    * start time or end time is readable in both and differs, or when none of the three could be
    * read. Otherwise it returns true. Only the first entry of each array is compared.
    */
   private static boolean hasSameModify(JSONObject same, JSONObject now) {
       JSONObject oldJSON = null, newJSON = null;
       try {
           oldJSON = new JSONObject(same.optString("mod").replaceAll("\\\\",
                   ""));
           newJSON = new JSONObject(now.optString("mod").replaceAll("\\\\", ""));
       } catch (JSONException e) {
           Logger.w("Parse recurrent event mod part error");
           return false;
       }
       // Starts at -1 and is only ever set to 1 below, so the checks against 0 always pass; a
       // section that matched is what moves it to 1.
       int locationChangeTriggerCount = -1;

       try {
           JSONArray loc1 = oldJSON.getJSONArray("location");
           String oldLoc1 = loc1.getJSONObject(0).optString("oldValue")
                   + loc1.getJSONObject(0).optString("newValue");
           JSONArray loc2 = newJSON.getJSONArray("location");
           String newLoc1 = loc2.getJSONObject(0).optString("oldValue")
                   + loc2.getJSONObject(0).optString("newValue");
           // Location is compared as the concatenation of old and new values, so only an identical
           // before-and-after pair counts as the same change.
           if (!newLoc1.equals(oldLoc1)) {
               return false;
           } else {
               locationChangeTriggerCount = 1;
           }
       } catch (JSONException e) {
           Logger.w("Occur exception when get location");
       }


       //Process start_time part of mod
     try {
        JSONArray oldSTime = oldJSON.getJSONArray("start_time");
        long oldSTimemillis = oldSTime.getJSONObject(0).optLong("oldValue");
        Calendar oldST = Calendar.getInstance();
        oldST.setTimeInMillis(oldSTimemillis);
        // Times are reduced to local hour and minute with no separator, so instances of a series
        // on different days compare equal when their clock times match. For example, a start moved
        // from 9:30 to 10:00 becomes "930" and then "930100".
        String oldStartTime = "" + oldST.get(Calendar.HOUR_OF_DAY) + oldST.get(Calendar.MINUTE);
        oldSTimemillis = oldSTime.getJSONObject(0).optLong("newValue");
        oldST.setTimeInMillis(oldSTimemillis);
        oldStartTime = oldStartTime + oldST.get(Calendar.HOUR_OF_DAY) + ""
                + oldST.get(Calendar.MINUTE);
        JSONArray nowSTime = newJSON.getJSONArray("start_time");
        long nowSTimemillis = nowSTime.getJSONObject(0).optLong("oldValue");
        Calendar nowST = Calendar.getInstance();
        nowST.setTimeInMillis(nowSTimemillis);
        String nowStartTime = "" + nowST.get(Calendar.HOUR_OF_DAY) + nowST.get(Calendar.MINUTE);
        nowSTimemillis = nowSTime.getJSONObject(0).optLong("newValue");
        nowST.setTimeInMillis(nowSTimemillis);
        nowStartTime = nowStartTime + nowST.get(Calendar.HOUR_OF_DAY) + ""
                + nowST.get(Calendar.MINUTE);
        if (!nowStartTime.equals(oldStartTime)) {
            return false;
        } else if (locationChangeTriggerCount != 0) {
            locationChangeTriggerCount = 1;
        }
     } catch (JSONException e) {
        Logger.w("Occur exception when get start time");
     }
    

      //Process end_time part of mod
   try {
      JSONArray oldSTime = oldJSON.getJSONArray("end_time");
      long oldSTimemillis = oldSTime.getJSONObject(0).optLong("oldValue");
      Calendar oldST = Calendar.getInstance();
      oldST.setTimeInMillis(oldSTimemillis);
      String oldStartTime = "" + oldST.get(Calendar.HOUR_OF_DAY) + oldST.get(Calendar.MINUTE);
      oldSTimemillis = oldSTime.getJSONObject(0).optLong("newValue");
      oldST.setTimeInMillis(oldSTimemillis);
      oldStartTime = oldStartTime + oldST.get(Calendar.HOUR_OF_DAY) + ""
              + oldST.get(Calendar.MINUTE);
      JSONArray nowSTime = newJSON.getJSONArray("end_time");
      long nowSTimemillis = nowSTime.getJSONObject(0).optLong("oldValue");
      Calendar nowST = Calendar.getInstance();
      nowST.setTimeInMillis(nowSTimemillis);
      String nowStartTime = "" + nowST.get(Calendar.HOUR_OF_DAY) + nowST.get(Calendar.MINUTE);
      nowSTimemillis = nowSTime.getJSONObject(0).optLong("newValue");
      nowST.setTimeInMillis(nowSTimemillis);
      nowStartTime = nowStartTime + nowST.get(Calendar.HOUR_OF_DAY) + ""
              + nowST.get(Calendar.MINUTE);
      // A matching end-time pair returns true straight away, because the counter can never be 0 at
      // this point.
      if (!nowStartTime.equals(oldStartTime)) {
          return false;
      } else if (locationChangeTriggerCount != 0) {
          return true;
      }
   } catch (JSONException e) {
       Logger.w("Occur exception when get start time");
   }
       return locationChangeTriggerCount == 1 ? true : false;
   }

   /**
    * Writes the series comparison record keyed by the numeric series id; the id must be digits,
    * which getRecurrentEventId guarantees. Insert always reports 1 regardless of outcome, while
    * update reports the provider's count.
    */
   private static int updateComparsionTable(Context context, JSONObject json,
           String eventId, ACCESS_COMPARSION_TABLE type) {
       int affectedRow = 0;
       Uri uri = Uri.withAppendedPath(
               WhatsNextContentProvider.CONTENT_URI,
               "soup");
       String selection = "_ID=?";
       String[] selectionArgs = { eventId };
       ContentValues contentValues = new ContentValues();
       contentValues.put("_ID",
               Long.parseLong(eventId));
       contentValues.put("CONTENT", json.toString());

       switch (type) {
       case insert:
           context.getContentResolver().insert(uri, contentValues);
           affectedRow = 1;
           break;
       case update:
           affectedRow = context.getContentResolver().update(uri, contentValues,
                   selection, selectionArgs);
           break;
       }
       return affectedRow;
   }

   /**
    * True when the new instance starts earlier, or starts at the same time and ends earlier. For
    * example, old start 100 and new start 90 gives true, while equal starts with equal ends of 200
    * give false. Missing keys read as 0.
    */
   private static boolean isEarierEvent(JSONObject oldObj, JSONObject newObj) {
       long oldStartTime = oldObj.optLong("eventStartTime");
       long newStartTime = newObj.optLong("eventStartTime");
       if (oldStartTime < newStartTime) {
           return false;

       } else if (oldStartTime == newStartTime) {
           long oldEndTime = oldObj.optLong("eventEndTime");
           long newEndTime = newObj.optLong("eventEndTime");
           if (oldEndTime <= newEndTime) {
               return false;
           }
       }
       return true;

   }
   
   /**
    * opt returns null only when the key is absent, so any stored startDate value marks the
    * instance as all-day.
    */
   private static boolean isAllDayRecurrentEvent(JSONObject json) {
       return json != null
               && json.opt("startDate") != null;
   }

   /**
    * Rewrites every notification row of the series at once. The pattern keeps the URI up to and
    * including the first "-", so ".../events/42-" matches every instance of 42. CONTENT is set to
    * the current time in millis, and TITLE is cleared.
    */
   private static void updateNotification(Context context, JSONObject json) {
       ContentValues contentValues = new ContentValues();
       contentValues.put("TIME",
               json.optLong("eventStartTime"));
       contentValues.put("END_TIME",
               json.optLong("eventEndTime"));
       contentValues.put("TITLE", "");
       contentValues.put("CONTENT", ""
               + Calendar.getInstance().getTimeInMillis());
       contentValues.put("EXTRA_INFO",
               json.toString());
       Uri notiUri = Uri.withAppendedPath(
               WhatsNextContentProvider.CONTENT_URI,
               "coffee");
       String equalOfUri = "";
       String[] splitEventUri = json.optString("eventUri").split("-");
       equalOfUri += splitEventUri[0] + "-";
       equalOfUri = equalOfUri.replaceAll("/", "\\\\/");
       String where = "EXTRA_INFO like ?";
       int updateRowCount = 0;
       try {
           updateRowCount = context.getContentResolver().update(notiUri,
                   contentValues, where, new String[] { "%\"" + equalOfUri + "%" });
       } catch (NullPointerException e) {
           Logger.w("Update recurrent event notification error");
       }
       if (updateRowCount > 0) {
           try {
               // When rows changed, the calling thread is blocked for 4 seconds before the stack
               // is rebuilt.
               Thread.sleep(4000);
           } catch (InterruptedException e) {
               e.printStackTrace();
           }
           UtilityTools.createWhatsNextNoficitaionFromStack(context, false);
       }
   }
   
   /**
    * Reconciles notification rows in "coffee" after a card of fromType was written. It deletes the
    * notification kinds the new card supersedes, may keep and re-mark an abnormal one, and posts a
    * new notification when the type calls for one and the event qualifies. When nothing new is
    * posted but rows changed, it rebuilds the notification stack.
    */
   public static void notificationChecker(Context context, int fromType, 
           JSONObject json) {
       if (json == null) {
           return;
       }        
       Uri coffeeUri = Uri.withAppendedPath(
               WhatsNextContentProvider.CONTENT_URI,
               "coffee");
       CalendarEvent inputEvent = CalendarEvent.toEvent(json.toString(), context);
       String eventUri = json.optString("eventUri");
       eventUri = eventUri.replaceAll("/", "\\\\/");
       final long startTime = json.optLong("startTime");
       json.optLong("endTime");
    
       String coffeeSelection = "EXTRA_INFO like ?";
       // Unlike insert, this pattern has no surrounding quotes, so it matches the escaped URI
       // anywhere in EXTRA_INFO.
       final String[] coffeeArgs = { "%" + eventUri + "%" };
       // Only notifications that have not ended and that pass the seven-day restriction take part
       // in the checks and the deletions.
       coffeeSelection += " AND END_TIME>="
                       + Calendar.getInstance().getTimeInMillis();
     
       coffeeSelection += ContentProviderUtils.sevenDaysRestrict(context);
       String notificationDeleteSelection = null;
       String UpdateSelection = null;
       String notificationType = null;
       boolean doUpdateOpration = false;
       ContentValues contentValues = null;

    
       String canceledCheckSelection = coffeeSelection + " AND TYPE=14";
       Cursor cancelCursor = context.getContentResolver().query(coffeeUri, 
               null, canceledCheckSelection, coffeeArgs, null);
       if (cancelCursor != null) {
           boolean previousIsCanceled = cancelCursor.getCount() > 0;
           cancelCursor.close();
          
           // An existing canceled notification for this event stops all handling, whatever the
           // incoming type.
           if(previousIsCanceled) {
               Logger.w("Detect exist a canceled notification!");
               return;
           }
       }    
   
       switch (fromType) {
       // Weather, celebration and AQI types neither delete nor post anything here.
       case 0:
       case 12:
       case 13:
       case 16:
           break;

       // Type 2 replaces earlier abnormal notifications for this event with a fresh abnormal one.
       case 2:
           notificationDeleteSelection = "TYPE=2";
           notificationDeleteSelection += " AND EXTRA_INFO like ?";
           notificationType = "com.teltario.pkgtest.EVENT_ABNORMAL";
           inputEvent.type = 2;
           break;

       case 3: {
           String abnormalSelection = coffeeSelection + " AND TYPE=2";
           Cursor cursor = context.getContentResolver().query(coffeeUri,
                   null, abnormalSelection, coffeeArgs, null);
           if (cursor != null) {
               if (cursor.getCount() > 0 && cursor.moveToFirst()
                       && TimeFormatUtil.isAbnormalEvent(startTime)) {
                   // Keep the abnormal notification and mark it abnormal again
                   doUpdateOpration = true;
                   UpdateSelection = "_ID=" + cursor.getInt(cursor.getColumnIndex("_ID"));
                   contentValues = new ContentValues();
                   JSONObject tmpJSONObject = json;
                   try {
                       tmpJSONObject.put("state", 8);
                   } catch (JSONException e) {
                       Logger.w("Try to modify event state error.");
                   }
                   contentValues.put("EXTRA_INFO", tmpJSONObject.toString());
               }
               cursor.close();
           }
           // Late and modified notifications are always removed. Abnormal ones are removed too,
           // unless the one found above is being kept.
           notificationDeleteSelection = "(TYPE=11";
           notificationDeleteSelection += " OR TYPE=3";
           if (!doUpdateOpration) {
               notificationDeleteSelection += " OR TYPE=2";
           }
           notificationDeleteSelection += ") AND EXTRA_INFO like ?";
           // A modified notification is only posted for events organized by someone else.
           if (!inputEvent.isOrganizedByMyself(context)) {
               notificationType = "com.teltario.pkgtest.EVENT_MODIFIED";
               inputEvent.type = 3;
           }
           break;
       }

       case 7:
       case 15:
           // An abnormal start replaces abnormal and modified notifications with a new abnormal
           // one. Otherwise only late notifications are removed and nothing is posted.
           if (TimeFormatUtil.isAbnormalEvent(startTime)) {
               notificationDeleteSelection = "(TYPE=2";
               notificationDeleteSelection += " OR TYPE=3";
               notificationDeleteSelection += ") AND EXTRA_INFO like ?";
               notificationType = "com.teltario.pkgtest.EVENT_ABNORMAL";
               inputEvent.type = 2;
               break;
           }
           notificationDeleteSelection = "(TYPE=11";
           notificationDeleteSelection += ") AND EXTRA_INFO like ?";
           break;

       case 11:
           notificationDeleteSelection = "TYPE=11";
           notificationDeleteSelection += " AND EXTRA_INFO like ?";
           notificationType = "com.teltario.sitd.pkg.EVENT_LOCATION_MISMATCHED";
           inputEvent.type = 11;
           break;
      
       // A cancellation removes late, modified and abnormal notifications, and posts a
       // cancellation notice only for events organized by someone else.
       case 14:
           notificationDeleteSelection = "(TYPE=11";
           notificationDeleteSelection += " OR TYPE=3";
           notificationDeleteSelection += " OR TYPE=2";
           notificationDeleteSelection += ") AND EXTRA_INFO like ?";
           if (!inputEvent.isOrganizedByMyself(context)) {
               notificationType = "com.teltario.pkgtest.DELETED_EVENT_TODAY";
               inputEvent.type = 14;
           }
           break;
     
       default:
           Logger.w("no card type matched.");
           return;
       }

       int deleteAffectedRow = 0;
       int updateAffectedRow = 0;
       if (notificationDeleteSelection != null) {
          deleteAffectedRow = deleteNotification(context, notificationDeleteSelection, coffeeArgs);
       }

     
       if (doUpdateOpration) {
          try{
        	  updateAffectedRow = updateNotification(context, UpdateSelection, contentValues);
          }catch(NullPointerException e){
        	  Logger.d("update fail, no matter, keep going");
          }
       }
       
       // A notification needs a notification type and must be all-day or pass
       // isTriggerNotification. It must also end in the future and start before
       // getDayTimeAfterToday(7); failing the time window clears triggerAlert.
       boolean triggerAlert = notificationType != null
               && (inputEvent.isAllDay()
               || UtilityTools.isTriggerNotification(context,
               inputEvent.timezone, inputEvent.eventStartTime));

       if (triggerAlert) {
           long endTimeInMillis = inputEvent.getEndTime();
           long startTimeInMillis = inputEvent.getStartTime();
           long nowInMillis = System.currentTimeMillis();
          
           if (endTimeInMillis > nowInMillis 
                  && startTimeInMillis < TimeFormatUtil
                  .getDayTimeAfterToday(7)) {
               UtilityTools.createWhatsNextNotification(
                       context, null, inputEvent, notificationType, 0);
           } else {
               triggerAlert = false;
           }   
       }
       
       // Rebuilding the stack is only needed when rows changed and no new notification was posted
       // in this call.
       if ((deleteAffectedRow + updateAffectedRow) > 0 && !triggerAlert) {
           UtilityTools.createWhatsNextNoficitaionFromStack(context, false);
       }
   }

   private static int deleteNotification(Context context, String where) {
       return deleteNotification(context, where, null);
   }

   /**
    * Deletes notification rows matching the given clause and arguments, and returns the provider's
    * count.
    */
   private static int deleteNotification(Context context, String where,
           String[] whereArgs) {
       Uri notiUri = Uri.withAppendedPath(
               WhatsNextContentProvider.CONTENT_URI,
               "coffee");
       return context.getContentResolver().delete(notiUri, where, whereArgs);
   }

   /**
    * The selection is used as given, with no arguments, so it must already hold literal values
    * such as "_ID=5".
    */
   private static int updateNotification(Context context, String updateSelection,
           ContentValues contentValues) throws NullPointerException {
       Uri notiUri = Uri.withAppendedPath(
               WhatsNextContentProvider.CONTENT_URI,
               "coffee");
       return context.getContentResolver().update(notiUri, contentValues,
               updateSelection, null);
   }

   /**
    * Rewrites the escaped old URI to the escaped new URI inside EXTRA_INFO of every matching row
    * of the given table, updating each row by its _ID. A null cursor or no match changes nothing.
    */
   private static void rename(Context context, Uri tableUri, String oldUri,
           String newUri) {
       String selection = "EXTRA_INFO like ?";
       Cursor cursor = context.getContentResolver().query(tableUri, null,
               selection, new String[] { "%" + oldUri.replace("/", "\\/") + "%" }, null);
       if (cursor == null) {
           return;
       }
       try {
           if (!cursor.moveToFirst()) {
               Logger.w("No id matched, can't rename");
               return;
           }
           do {
               int id = cursor.getInt(cursor.getColumnIndex("_ID"));
               String newExtraInfo = cursor.getString(cursor.getColumnIndex("EXTRA_INFO"));
               newExtraInfo = newExtraInfo.replace(oldUri.replace("/", "\\/"),
                       newUri.replace("/", "\\/"));
               ContentValues contentValue = new ContentValues();
               contentValue.put("EXTRA_INFO", newExtraInfo);
               String where = "_ID=" + id;
               int result = context.getContentResolver().update(tableUri,
                       contentValue, where, null);
               Logger.d(">> Update " + result + " event records");
           } while (cursor.moveToNext());
       } finally {
           cursor.close();
       }
   }

   /**
    * Finds event cards of types 15, 7, 3 and 2 that start between 01:00 tomorrow and tomorrow's
    * midnight plus time. For example, time = 21,600,000 (6 hours) covers 01:00 to 06:00. Those
    * passing isTriggerNotification are stored again with state 8 and returned.
    */
   public static List<CalendarEvent> requestAbnormalEventInTime(Context context, long time) {
       DateTime tomorrow = DateTime.now().plusDays(1).withMillisOfDay(0);
       Logger.d("Tomorrow time: " + tomorrow.plusHours(1).toDate());
       Logger.d("Tomorrow abnormal time: " + tomorrow.plus(time).toDate());
       final Uri juiceUri = Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI,
               "juice");
       String selection = "TYPE IN ('15','7','3','2') AND TIME>="
               + tomorrow.plusHours(1).getMillis()
               + " AND TIME<" + tomorrow.plus(time).getMillis();
       Cursor cursor = context.getContentResolver().query(juiceUri, null,
               selection, null, "TIME ASC");
       List<CalendarEvent> events = new ArrayList<CalendarEvent>();
       if (cursor != null) {
           try {
               while (cursor.moveToNext()) {
                   int id = cursor.getInt(cursor.getColumnIndex("_ID"));
                   String extraInfo = cursor.getString(cursor.getColumnIndex("EXTRA_INFO"));
                   if (extraInfo == null || extraInfo.isEmpty()) {
                       continue;
                   }
                   CalendarEvent event = CalendarEvent.toEvent(extraInfo, context);
                   if (event == null) {
                       continue;
                   }
                   boolean isTriggerNotification = UtilityTools.isTriggerNotification(
                           context, event.timezone, event.eventStartTime);
                   Logger.i(EventParser.class, ">> Early event id/isSameTimezone: "
                           + event.getEventId() + "/" + isTriggerNotification);
                   if (isTriggerNotification) {
                       event.setState(8);
                       events.add(event);
                       ContentValues values = new ContentValues();
                       values.put("EXTRA_INFO", event.toJSON());
                       int updateRow = context.getContentResolver().update(juiceUri,
                               values, "_ID=?", new String[] { String.valueOf(id) });
                       isContentProviderUpdate += updateRow;
                       if (updateRow > 0) {
                           JSONObject json = null;
                           try {
                               json = new JSONObject(extraInfo);
                           } catch (JSONException e) {
                               Logger.w("convert to json error");
                           }
                           // notificationChecker receives the row's original JSON, parsed from
                           // extraInfo before the state change, and is told the type is 2
                           // (abnormal).
                           notificationChecker(context, 2, json);
                       }
                   }
               }
           } finally {
               cursor.close();
           }
       }
       return events;
   }

   /**
    * Runs the refresh in ParseIntentService instead of the caller's thread, using the same action
    * string that parse's first branch tests.
    */
   public static void fetchNextEvents(Context ctx) {
       final Intent parseIntent = new Intent(ctx, ParseIntentService.class);
       parseIntent.setAction("com.teltario.sitd.NEXT_EVENT");
       ctx.startService(parseIntent);
   }

   /**
    * Timed events are loaded and stored first, then all-day events.
    */
   private static void insertNextEvents(Context context) {
       insertNextEvents(requestNextEvents(context, false), context);
       insertNextEvents(requestNextEvents(context, true), context);

   }

  /**
   * Sends the query text as the selection to IntentType.provider_uri, bounded by the fetch
   * boundary from CalendarSyncer. Each row is turned into a CalendarEvent, and rows that fillEvent
   * cannot turn into an event are dropped.
   */
  private static List<CalendarEvent> requestNextEvents(Context context, 
          boolean allDay) {
      final List<CalendarEvent> ret;
      ret = new ArrayList<CalendarEvent>();

      final long end = 
              CalendarSyncer.getWhatsNextFetchBoundary(context);
    
      final Cursor c = context.getContentResolver()
                .query(IntentType.provider_uri, null, 
                    allDay ? requestAllDayEventInNextNDays(end) : 
                             requestEventInNextNDays(end),
                             null, null);
      if (c != null) {
          try {
              while (c.moveToNext()) {
                  final CalendarEvent event = fillEvent(context, c);
                  if (event != null) {
                      ret.add(event);
                  }
             }
          } finally {
              c.close();
         }
        }

       return ret;
   }
   
   private static void insertNextEvents(List<CalendarEvent> events, Context context) {
       for (CalendarEvent info : events) {
           // Only timed events can be marked abnormal here.
           if (TimeFormatUtil.isAbnormalEvent(info.getStartTime()) 
                  && !info.isAllDay()) {
               info.setState(8);
           }
           
           if(info.title == null || info.title.isEmpty()) {
               info.setTitle(context.getString(2131165526));
           } 

           // Events canceled in the calendar are stored as deleted cards.
           final CalendarManager clndMgr = CalendarManager.getInstance(context);
           final Event calendarEvent = clndMgr.findEvent(info.getEventUri());
           if (calendarEvent != null && calendarEvent.isCanceled()) {
               Logger.d(">> Load canceled event when insertNextEvents.");
               info.setState(5);
               insert(context, 14, info.toJSON());
           } else {
               // Type 7 only inserts, so reloading never overwrites an event's existing card.
               insert(context, 7, info.toJSON());                        
           }
       }
   }
   
   /**
    * Selects timed events overlapping the span from now to end: the event ends at or after now and
    * starts before end. Participants are joined with a tab separator, matching parseParticipants,
    * and results are sorted by start.
    */
   public static String requestEventInNextNDays(long end) {
       DateTime now = DateTime.now();
       
       String filter = "FILTER ( ?end >= " + now.getMillis()
               + " && ?start < " + end + " )";
       return "PREFIX echo: <http://echo.teltario.com/pkg/schema#> \n"
               + "SELECT * WHERE {"
               + "{"
               + "SELECT ?title ?start ?end ?note ?location ?event ?organizer \n"
               + "(GROUP_CONCAT(DISTINCT ?participant; separator=\"\t\") AS ?participants) "
               + "where { \n"
               + "?event a echo:CalendarEvent . \n"  
               + "?event echo:startTime ?start . \n"
               + "?event echo:endTime ?end . "
               + "OPTIONAL {?event echo:hasSubject ?title } . "
               + "OPTIONAL {?event echo:hasNote ?note} . "
               + "OPTIONAL {?event echo:hasLocation ?location } . "
               + "OPTIONAL {?event echo:hasParticipant ?participant } . "
               + "OPTIONAL {?event echo:hasOrganizer ?organizer } . "
               + filter
               + "} "
               + "GROUP BY ?event ?title ?start ?end ?note ?location ?organizer "
               + "ORDER BY ASC(?start)"
               + "} . "
               + "FILTER (bound(?event)) " // force a join on ?event
               + "}";
   }
   
   /**
    * Dates are compared as quoted strings. LocalDate prints as year-month-day, so string order
    * equals date order. The end millis are converted to a local date first.
    */
   public static String requestAllDayEventInNextNDays(long end) {
        LocalDate today = new LocalDate();
        LocalDate daysLater = new LocalDate(end);
        String filter = "FILTER ( ?endDate >= \"" + today
                + "\" && ?startDate < \"" + daysLater + "\" )";
        Logger.d(today + "<=>" + daysLater);
        return "PREFIX echo: <http://echo.teltario.com/pkg/schema#> \n"
                + "SELECT * WHERE {"
                + "{"
                + "SELECT ?title ?startDate ?endDate ?note ?location ?event ?organizer \n"
                + "(GROUP_CONCAT(DISTINCT ?participant; separator=\"\t\") AS ?participants) "
                + "where { \n"
                + "?event a echo:AllDayEvent . \n"
                + "?event echo:startDate ?startDate . \n"
                + "?event echo:endDate ?endDate . \n"
                + "OPTIONAL {?event echo:hasSubject ?title } . "
                + "OPTIONAL {?event echo:hasNote ?note} . "
                + "OPTIONAL {?event echo:hasLocation ?location } . "
                + "OPTIONAL {?event echo:hasParticipant ?participant } . "
                + "OPTIONAL {?event echo:hasOrganizer ?organizer } . "
                + filter
                + "} "
                + "GROUP BY ?event ?title ?startDate ?endDate ?note ?location ?organizer "
                + "ORDER BY ASC(?startDate)"
                + "} . "
                + "FILTER (bound(?event)) " // force a join on ?event
                + "}";
    }
   
   /**
    * Copies only the listed columns into a JSON object: text for the string fields, longs for
    * start and end, and any other column is ignored. A supplied URI overrides the "event" column,
    * because the single-event query does not select it. A JSONException is rethrown unchecked.
    */
   private static CalendarEvent fillEvent(Context context, Cursor cursor,
           String... optionalEventUri) {
       JSONObject object = new JSONObject();
       final HashSet<String> stringFields = new HashSet<String>(Arrays.asList(
               "event", "title", "location", "participants", "organizer",
               "note", "startDate", "endDate"));
       final HashSet<String> longFields = new HashSet<String>(Arrays.asList(
              "start", "end"));

       try {
           if (cursor != null) {
               for (int i = 0; i < cursor.getColumnCount(); i++) {
                   final String column = cursor.getColumnName(i);
                   final int index = cursor.getColumnIndex(column);
                   if (index >= 0) {
                       if (stringFields.contains(column)) {
                           object.put(column, cursor.getString(index));
                       } else if (longFields.contains(column)) {
                           object.put(column, cursor.getLong(index));
                       }
                   }
               }
               if (optionalEventUri.length > 0) {
                   object.put("event", optionalEventUri[0]);
               }
           }
           return CalendarEvent.create(context, object);

       } catch (JSONException e) {
           throw new RuntimeException(e);
       }
   }
   
   /**
    * Loads one event, timed or all-day, by URI. The URI is passed as the only selection argument
    * next to the <VAR1> placeholder in the query. The final FILTER requires a start time or a
    * start date, so a URI without either gives null. Only the first row is used, and the timezone
    * is added from CalendarManager.
    */
   public static CalendarEvent getEventFromPkg(Context context, String eventUri) {
       final StringBuilder request= new StringBuilder();
       request.append("PREFIX echo: <http://echo.teltario.com/pkg/schema#> \n");
       request.append("SELECT * WHERE {{");
       request.append("SELECT ?title ?start ?end ?startDate ?endDate ?note ?location ?organizer \n");
       request.append("(GROUP_CONCAT(DISTINCT ?participant; separator=\"\t\") AS ?participants) ");
       request.append("where { \n");
       request.append("OPTIONAL {<VAR1> echo:startTime ?start } . ");
       request.append("OPTIONAL {<VAR1> echo:endTime ?end } . ");
       request.append("OPTIONAL {<VAR1> echo:startDate ?startDate } . ");
       request.append("OPTIONAL {<VAR1> echo:endDate ?endDate } . ");
       request.append("OPTIONAL {<VAR1> echo:hasSubject ?title } . "); 
       request.append("OPTIONAL {<VAR1> echo:hasNote ?note } . "); 
       request.append("OPTIONAL {<VAR1> echo:hasLocation ?location } . ");
       request.append("OPTIONAL {<VAR1> echo:hasParticipant ?participant } . ");
       request.append("OPTIONAL {<VAR1> echo:hasOrganizer ?organizer } ");
       request.append("} GROUP BY ?title ?start ?end ?startDate ?endDate ?note ?location ?organizer ");
       request.append("} . FILTER (bound(?start) || bound(?startDate)) }");
       
       CalendarEvent ret = null;
       
       final Cursor c = context.getContentResolver().query(
               IntentType.provider_uri,
               null,
               request.toString(), 
               new String[] { eventUri }, null);
       if (c != null) {
          try {
              if (c.moveToNext()) {
                  ret = fillEvent(context, c, eventUri);
                  final CalendarManager clndMgr = CalendarManager.getInstance(context);
                  String timezone = clndMgr.getTimeZone(eventUri);
                  if (ret != null) {
                      ret.setTimeZone(timezone);
                  }
              }
          } finally {
              c.close();
          }
        }
       return ret;
   }
      
   public static void createNewCelebrationCard(
           Context context, CalendarEvent celebration,
           boolean isPeriodicCheck) {
       // State 7 (anniversary) maps to card type 13, and any other state to 12.
       final int cardType = (celebration.getState() == 7) ? 13 : 12;

       String eventURI = celebration.getEventUri();
       eventURI = eventURI.replaceAll("/", "\\\\/");
       String where = "TYPE = " + cardType + " AND "
               + "END_TIME = " + celebration.getEndTime() + " AND "
               + "EXTRA_INFO like ?";
       final Uri juiceUri = Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI,
                       "juice");
       final Cursor cursor = context.getContentResolver().query(juiceUri, null, where,
               new String[] { "%\"" + eventURI + "\"%" }, null);
       
       // This celebration has been generated before, we check again.
       try {
           // A match means a card with the same type, end time and URI already exists. Only a
           // periodic check acts on it: it rebuilds the stack if a notification row exists, and
           // posts a new notification otherwise.
           if(cursor != null && cursor.moveToNext()) {
               Logger.d(">> This card has been generated before" + celebration.getEventUri());
               if(isPeriodicCheck) {
                   Logger.i(EventParser.class, ">> Periodic check and fire!");
                   final Uri coffeeUri = Uri.withAppendedPath(
                           WhatsNextContentProvider.CONTENT_URI,
                           "coffee");            
                   String selection = "EXTRA_INFO like ?";
                   final Cursor cursor_coffee = context.getContentResolver().query(
                           coffeeUri, null, selection, new String[] { "%\""
                           + celebration.eventUri.replaceAll("/", "\\\\/") + "\"%" }, null);
                  
                   if(cursor_coffee != null) {              
                       try {
                           if(cursor_coffee.getCount() > 0) {
                               UtilityTools.createWhatsNextNoficitaionFromStack(context, false);
                           } else {
                               UtilityTools.createWhatsNextNotification(
                                       context, null, celebration, 
                                       "com.teltario.sitd.pkg.CELEBRATION", 0);
                           }
                       } finally {
                           cursor_coffee.close();
                       }
                   }
               }
               
           } else {
            // This is BRAND-NEW celebration, start inserting...
               insert(
                       context, 
                       celebration.getState() == 7 ? 13 : 12, 
                       celebration.toJSON());
               // A newly inserted celebration is only notified when it has a positive start time.
               if (celebration.getStartTime() > 0) {
                   Logger.d(">> New celebration card inserted");
                   UtilityTools.createWhatsNextNotification(context, null, celebration, 
                           "com.teltario.sitd.pkg.CELEBRATION", 0);
               }
           }
       } finally {
           if(cursor!=null) {
               cursor.close();
           }
       }
   }
   

   /**
    * Deletes card rows that reference the URI.
    */
   public static int delete(Context ctx, String uri) {
       return delete(ctx, uri, "juice");
   }

   /**
    * Matches the URI as a quoted, slash-escaped value inside EXTRA_INFO, the same form insert
    * uses. A null or empty URI deletes nothing and returns 0. The count is added to the shared
    * counter.
    */
   public static int delete(final Context context, final String uri,
           final String table) {
       int result = 0;
       if (uri != null && !uri.isEmpty()) {
           final Uri contentURI = Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI, table);
           String where = "EXTRA_INFO like ?";
           String[] whereArgs = { "%\"" + uri.replaceAll("/", "\\\\/") + "\"%" };
           Logger.i(EventParser.class, "delete " + uri);
           result = context.getContentResolver().delete(contentURI, where, whereArgs);
           isContentProviderUpdate += result;
       }
       return result;
   }
   
   /**
    * The URI is placed into the pattern as given, so the caller must pass the slash-escaped form;
    * insert does that. Only canceled cards (type 14) are counted.
    */
   public static boolean isCancelled(final Context context, final String uri) {
       final Uri table = Uri.withAppendedPath(
               WhatsNextContentProvider.CONTENT_URI,
               "juice");
       String where = "EXTRA_INFO like ? AND TYPE = 14";
       final Cursor cursor = context.getContentResolver().query(
                         table, null, where, new String[] { "%\"" + uri + "\"%" }, null);
       boolean isCanceled = false;
       if (cursor != null) {
           try {
               isCanceled = cursor.getCount() > 0;
           } finally {
               cursor.close();
           }
       }
       return isCanceled;
   }
   
   /**
    * Deletes rows of the given types, keeping those whose TIME equals one of the reserved values.
    * A null or empty type array deletes nothing. For example, types {0, 16} and reserveTime {100}
    * give "TYPE IN (0, 16) AND TIME NOT IN (100)".
    */
   public static int deleteByCardType(Context ctx, String tableName, int[] cardType, long[] reserveTime) {
       int result = 0;
       if (cardType != null) {
           final Uri contentURI = Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI, tableName);
           if (cardType.length > 0) {
               StringBuilder builder = new StringBuilder();
               for (int type : cardType) {
                   if (builder.length() > 0) {
                       builder.append(", ");
                   }
                   builder.append(type);
               }
               String where = "TYPE IN (" + builder.toString() + ")";
               if (reserveTime != null && reserveTime.length > 0) {
                   StringBuilder subBuilder = new StringBuilder();
                   for (long time : reserveTime) {
                       if (subBuilder.length() > 0) {
                           subBuilder.append(", ");
                       }
                       subBuilder.append(time);
                   }
                   where += " AND TIME NOT IN (" + subBuilder.toString() + ")"; 
               }
               result += ctx.getContentResolver().delete(contentURI, where, null);
           } 
           isContentProviderUpdate += result;   
       }
       return result;
   }

   /**
    * Removes celebration cards whose event no longer exists in the calendar, along with their
    * notification rows. When notification rows were removed, matching rows in "milk" are removed
    * too. The result counts both the card rows and the notification rows deleted.
    */
   public static int verifyCelebrationValidInDatabase(Context context, int... cardType) {
       int result = 0;
       if (cardType != null) {
           final Uri ctzTable = Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI,
                   "juice");
           StringBuilder ctzSelection = new StringBuilder();
           int i = 0;
           for (final int type : cardType) {
               if (i > 0) 
                   ctzSelection.append(" OR ");
              
               ctzSelection.append("TYPE").append("=").append(type);
               i++;
           }
           final Cursor ctzCursor = context.getContentResolver().query(ctzTable,
                   new String[] {"EXTRA_INFO"}, 
                   ctzSelection.toString(), null, null);

           if (ctzCursor != null) {
               try {
                   final CalendarManager clndMgr = CalendarManager.getInstance(context);
                   while (ctzCursor.moveToNext()) {
                       final String eventInfo = ctzCursor.getString(
                               ctzCursor.getColumnIndex("EXTRA_INFO"));
                       if (eventInfo != null && !eventInfo.isEmpty()) {
                           final CalendarEvent celebration = CalendarEvent.toEvent(eventInfo, context);
                           final Event foundEvent = clndMgr.findEvent(celebration.eventUri);
                           if (foundEvent == null) {
                               result += delete(context, celebration.eventUri);
                               int notiAffectedNumber = delete(context, celebration.eventUri, "coffee");
                               if (notiAffectedNumber > 0) {
                                   delete(context, celebration.eventUri, "milk");                           
                                   result += notiAffectedNumber;
                               }
                           }
                       }
                   }
               } finally {
                   ctzCursor.close();
               }
           }
       }
       return result;
   }
  
   /**
    * Marks the card rows as deleted with DEL_RECORD = 1 instead of removing them. It then tells
    * observers of the card table, removes the event's notifications and rebuilds the stack, and
    * returns the number of cards marked.
    */
   public static int setDeleteEventRecordFlag(final Context context, final String uri) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("DEL_RECORD", 1); 
            final Uri juiceURI = Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI,
                            "juice");
            String selection = "EXTRA_INFO like ?";
            String[] selectionArgs = { "%\"" + uri.replaceAll("/", "\\\\/") + "\"%" };
           
            final int count = context.getContentResolver().update(juiceURI, contentValues, selection, selectionArgs);
           
            // Notify observer
            final Uri contentUri = Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI,
                    "juice");
            context.getContentResolver().notifyChange(contentUri, null);
            
            // Remove stack notification
            delete(context, uri, "coffee");
            UtilityTools.createWhatsNextNoficitaionFromStack(context, false);
            return count;
   }
   
 public static void purgeFalseYouAreLateCard(final Context context) {
        // "You are late" cards starting 15 minutes or more from now are
        // turned back into upcoming cards
        String where = "TYPE=11"
                + " AND TIME>=" + (System.currentTimeMillis() + 15 * 60 * 1000L)
                + ContentProviderUtils.deleteRecordRestrict();
        final Cursor cursor = context.getContentResolver().query(
                Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI,
                                "juice"), 
                                new String[] {"TYPE",
                        "EXTRA_INFO",
                        "_ID", 
                        "TIME" }, where, null,
                 "TIME ASC");
        boolean hasOutdateLateEventCount = false;
        if(cursor != null) {
            try {
                Logger.i(EventParser.class, "You are late count:" + cursor.getCount());
                while(cursor.moveToNext()) {
                    hasOutdateLateEventCount = true;
                    int id = cursor.getInt(cursor.getColumnIndex("_ID"));
                    String extraInfo = cursor.getString(cursor.getColumnIndex("EXTRA_INFO"));
                    CalendarEvent event = CalendarEvent.toEvent(extraInfo, context);
                    event.state = 0;
                    // The old row must be deleted before the re-insert, because insert with type 7
                    // does nothing while a card for the URI still exists.
                    context.getContentResolver().delete(                                       
                           Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI, "juice"),
                           "_ID = " + id, null);
                    insert(context, 7, event.toJSON());                       
                }
            } finally {
                cursor.close();
            }      
            if(hasOutdateLateEventCount) {
                UtilityTools.createWhatsNextNoficitaionFromStack(context, false);
            }
        }
    }
   
   /**
    * Returns every card flagged abnormal to state 0 by text replacement in EXTRA_INFO. The pattern
    * includes the trailing comma, so it only matches when another key follows "state". Ids and new
    * texts are collected first and the updates run after the cursor is closed.
    */
   public static int resetAbnormalEvent(Context context) {
       int affectedNumber = 0;
       final Uri juiceURI = Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI,
               "juice");
       String selectionClause = "EXTRA_INFO like '%\"state\":8,%'";
       String[] selectionArgs = null;
       String[] projection = new String[] { "_ID", 
                                        "EXTRA_INFO" }; 
       Cursor cursor = context.getContentResolver().query(
               juiceURI, projection, selectionClause, selectionArgs, null);
       SparseArray<String> extraInfo = new SparseArray<String>();
       if(cursor != null) {
           try {
               int indexId = cursor.getColumnIndex("_ID");
               int indexExtraInfo = cursor.getColumnIndex("EXTRA_INFO");
               String oldString = "\"state\":8,";
               String newString = "\"state\":0,";
               while (cursor.moveToNext()) {
                   int id = cursor.getInt(indexId);
                   String info = cursor.getString(indexExtraInfo);
                   info = info.replace(oldString, newString);
                   extraInfo.put(id, info);
               }
           } finally {
               cursor.close();
           }   
       }
           
       for (int i = 0; i < extraInfo.size(); i++) {
           int key = extraInfo.keyAt(i);
           String info = extraInfo.get(key);
           ContentValues values = new ContentValues();
           values.put("EXTRA_INFO", info);
           String where = "_ID=?";
           affectedNumber += context.getContentResolver().update(
                                       juiceURI, values, where, new String[] {String.valueOf(key)});
       }     
       isContentProviderUpdate += affectedNumber;
       return affectedNumber;
   }
   
   /**
    * Deletes notification rows whose stored JSON has state 8, using the same text match as
    * resetAbnormalEvent.
    */
   public static void clearAbnormalEvent(Context ctx) {
       final Uri coffeeUri = Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI,
               "coffee");
       final String whereClause = "EXTRA_INFO like '%\"state\":8,%'";
       ctx.getContentResolver().delete(coffeeUri, whereClause, null);
   }
   
   
   /**
    * Chooses between inserting a new comparison record and updating the existing one in
    * updateComparsionTable.
    */
   private enum ACCESS_COMPARSION_TABLE {
       insert, update
   }   
}
