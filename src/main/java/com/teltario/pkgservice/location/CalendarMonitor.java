/*
 * Watches upcoming calendar events that have a probable address and other attendees, and checks
 * whether the device is near each event's location shortly before it starts. Broadcasts reach
 * onReceiveTracked, which forwards them to CalendarMonitorService, and that service calls
 * processIntent. Boot, provider-change and time-set broadcasts schedule a FIND_LATE_EVENT alarm.
 * That alarm picks the next event and saves its URI, then sets a delayed-monitor alarm ahead of
 * its start. When that alarm fires, JuiceLocationService is started; its location update stores
 * currentCoordinate and runs the chosen handler, which geocodes the event address and broadcasts
 * EVENT_LOCATION_MISMATCHED when the two points are not near.
 */
package com.teltario.pkgservice.location;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Log;

import com.teltario.amax.acm.calendar.Attendee;
import com.teltario.amax.acm.calendar.CalendarManager;
import com.teltario.amax.acm.calendar.Event;
import com.teltario.pkgservice.PkgApplication;
import com.teltario.pkgservice.TrackedReceiver;
import com.teltario.sitd.juice.location.place.Places;
import com.teltario.sitd.juice.location.service.JuiceLocationService;
import com.teltario.sitd.tool.LocationAccessUtils;
import com.teltario.sitd.whatsnext.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.json.JSONObject;

public class CalendarMonitor extends TrackedReceiver {

	// Lead time before an event start for the early location check
	private static final long LOCATION_FIXED_BETWEEN_EARLY_SCHEDULED = 630000L;
	// Lead time before an event start for the start-time location check
	private static final long LOCATION_FIXED_BETWEEN_TIME_SCHEDULED = 30000L;

	/**
	 * Reset to 0 on every location update and raised on each geocoding result without coordinates;
	 * once it reaches 20, no further attempt is made until the next update.
	 */
	private static int findCoordinateRetryIndex = 0;
	/**
	 * Null until the first location update broadcast, and while null every geocoding result takes
	 * the retry path.
	 */
	private static Point currentCoordinate;
	/**
	 * Holds the last PendingIntent built; all of them use request code 1, so one with the same
	 * action replaces or cancels the earlier one.
	 */
	private static PendingIntent mPendingIntent;

	public interface LocationHandler {
		public void onChanged(Context context, double latitude, double longitude);
	}

	/**
	 * Passes the current time as the timestamp, which will normally differ from the event start,
	 * so processAfterReceiveCoordinate applies the looser isProbablyNear test.
	 */
	private static LocationHandler earlyEventLocationHandler = new LocationHandler() {

		@Override
		public void onChanged(Context context, double latitude, double longitude) {

			String targetEventUri = PkgApplication.loadTargeEventUri(context);
			if (!targetEventUri.equals("")) {
				Event targetEvent = CalendarManager.getInstance(context)
						.findEvent(targetEventUri);
				if (targetEvent != null) {
					startFindCoordinate(context, targetEvent,
							System.currentTimeMillis());
				}
			}
		}
	};

	/**
	 * Passes the event's own start millis, so processAfterReceiveCoordinate sees a matching
	 * timestamp and applies the stricter isNear test.
	 */
	private static LocationHandler beginEventLocationHandler = new LocationHandler() {

		@Override
		public void onChanged(Context context, double latitude, double longitude) {
			String targetEventUri = PkgApplication.loadTargeEventUri(context);
			if (!targetEventUri.equals("")) {
				Event targetEvent = CalendarManager.getInstance(context)
						.findEvent(targetEventUri);
				if (targetEvent != null) {
					startFindCoordinate(context, targetEvent, targetEvent.time.getStartMillis());
				} else {
					Log.d("CalendarMonitor", targetEventUri + " not found!");
				}

			} else {
				Log.d("CalendarMonitor", "targetEventUri is empty!");
			}
		}

	};

	/**
	 * Switched by startNextCalendarEventAlarm to match which lead time won, and reset to the early
	 * handler when no event is found.
	 */
	private static LocationHandler mLocationHandler = earlyEventLocationHandler;

	private static void startFindCoordinate(Context context, Event event, long timeStamp) {
		Log.d("CalendarMonitor", "startFindCoordinate " + "Retry=" + findCoordinateRetryIndex);
		String uri;
		if (event.isRecurrent) {
			uri = Uri.withAppendedPath(CalendarContract.Events.CONTENT_URI,
					String.valueOf(event.id)).toString()
					+ "-" + event.time.getStartMillis();
		} else {
			uri = Uri.withAppendedPath(CalendarContract.Events.CONTENT_URI,
					String.valueOf(event.id)).toString();
		}
		String id = uri + "@" + timeStamp;
		// Geocodes the event location and hands the returned string straight on. The parser
		// expects it to be JSON carrying this id back in its "id" field.
		processAfterReceiveCoordinate(context, new Places().getLocationByAddress(context, event.location, id));
	}

	/**
	 * A null result is ignored. Otherwise the event is looked up again from the id, so the
	 * comparison uses the event as stored now.
	 */
	private static void processAfterReceiveCoordinate(Context context, String geocoderLocationResult) {
		try {
			if (geocoderLocationResult != null) {
				JSONObject json = new JSONObject(geocoderLocationResult);
				String eventUriWithTimeStamp = json.getString("id");
				String[] ids = eventUriWithTimeStamp.split("@");
				String eventUri = ids[0];
				long timeStamp = Long.valueOf(ids[1]);
				CalendarManager calendarManager = CalendarManager.getInstance(context);
				Event currentEvent = calendarManager.findEvent(eventUri);
				// Without a current position or a latitude in the result, the lookup is retried by
				// recursion: startFindCoordinate and this method call each other, bounded by
				// findCoordinateRetryIndex.
				if (currentCoordinate != null && json.has("latitude")) {
					double latitude = Double.valueOf(json.getString("latitude"));
					double longitude = Double.valueOf(json.getString("longitude"));
					boolean bNear = false;
					// The timestamps match only when the begin handler supplied the start time.
					if (currentEvent.time.getStartMillis() == timeStamp) {
						bNear = currentCoordinate.isNear(latitude, longitude);
						Logger.i(CalendarMonitor.class, ">> Event(" + currentEvent.id + ") is near? " + bNear);
					} else {
						bNear = currentCoordinate.isProbablyNear(latitude, longitude);
						Logger.i(CalendarMonitor.class, ">> Event(" + currentEvent.id + ") is probably near? " + bNear);
					}
					if (!bNear) {
						Intent whatsNextIntent = new Intent("com.teltario.sitd.pkg.EVENT_LOCATION_MISMATCHED");
						whatsNextIntent.putExtra("event", eventUri);
						whatsNextIntent.putExtra("time_stamp", timeStamp);
						context.sendBroadcast(whatsNextIntent);
					}
				} else {
					findCoordinateRetryIndex++;
					if (findCoordinateRetryIndex < 20) {
						startFindCoordinate(context, currentEvent, timeStamp);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only intents with an action are forwarded; the action and all extras are copied so
	 * processIntent sees the same data in the service.
	 */
	@Override
	public void onReceiveTracked(Context context, Intent intent) {
		if (intent != null && intent.getAction() != null) {
			Intent monitorIntent = new Intent(context, CalendarMonitorService.class);
			monitorIntent.setAction(intent.getAction());
			monitorIntent.putExtras(intent);

			context.startService(monitorIntent);
		}
	}

	static void processIntent(Context context, Intent intent) {

		if (intent == null) {
			return;
		}

		String action = intent.getAction();

		if (action == null) {
			return;
		}

		// Both the location setting and the overall enable flag must be on, or every action is
		// ignored.
		boolean isEnable = PkgApplication.isLocationEnable(context)
				&& PkgApplication.isEnable(context);
		if (!isEnable) {
			return;
		}

		// Any pending alarms are cancelled first, so only the new FIND_LATE_EVENT alarm, 60
		// seconds out, remains.
		if (action.equals("com.teltario.sitd.whatsnext.ACTION_DELAY_BOOT_COMPLETED")) {
			// This intent means launch monitor when delay boot completed
			clearDelayedAlarm(context);
			startDelayedFindLateEvent(context, 60);

		} else if (action.equals("android.intent.action.PROVIDER_CHANGED")
				|| action.equals("android.intent.action.TIME_SET")) {
			clearDelayedAlarm(context);
			startDelayedFindLateEvent(context, 10);

		} else if (action.equals("com.teltario.pkgservice.location.FIND_LATE_EVENT")){
			clearDelayedAlarm(context);
			startNextCalendarEventAlarm(context);
		}else if (action.equals("com.teltario.pkgservice.location.ACTION_CALENDAR_DELAYED_MONITOR")) {

			if (LocationAccessUtils.isLocationAccessEnabled(context)) {

				String targetEventUri = PkgApplication.loadTargeEventUri(context);
				if (!targetEventUri.equals("")) {
					Event targetEvent = CalendarManager.getInstance(context).findEvent(targetEventUri);
					if (targetEvent != null
							&& targetEvent.time.getStartMillis() > System.currentTimeMillis()) {
						startMonitor(context);
					} else {
						startNextCalendarEventAlarm(context);
					}
				} else {
					startNextCalendarEventAlarm(context);
				}

			} else {
				startNextCalendarEventAlarm(context);
			}
		} else if (action
				.equals("com.teltario.sitd.juice.location.service.JuiceLocationService")) {
			try {

				String getJuiceLocationService = intent.getExtras()
						.getString("getUpdateLocation");
				if (getJuiceLocationService != null) {

					JSONObject object = new JSONObject(getJuiceLocationService);
					double latitude = Double.valueOf(object
							.optString("latitude"));
					double longitude = Double.valueOf(object
							.optString("longitude"));
					double accurancy = Double.valueOf(object
							.optString("accurancy"));

					currentCoordinate = new Point(latitude, longitude);
					findCoordinateRetryIndex = 0;

					if (accurancy > 1000) {
						Logger.i(">> Accurancy is bigger!(" + accurancy + "m)");
					} else {
						Logger.i(">> Accurancy: " + accurancy + "m");
						mLocationHandler.onChanged(context, latitude,
								longitude);
					}
					startNextCalendarEventAlarm(context);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (action.equals("com.teltario.pkgservice.location.calendarmonitor.action_address_to_coordinate")) {
		}

	}

	/**
	 * Alarms are matched by action and request code, so rebuilding both intents with code 1
	 * cancels both the delayed-monitor and FIND_LATE_EVENT alarms.
	 */
	private static void clearDelayedAlarm(Context context) {

		Intent intent = new Intent(
				"com.teltario.pkgservice.location.ACTION_CALENDAR_DELAYED_MONITOR");

		mPendingIntent = PendingIntent.getBroadcast(context, 1, intent,
				PendingIntent.FLAG_ONE_SHOT);
		AlarmManager arMgr = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		arMgr.cancel(mPendingIntent);
		
		Intent intentBoot = new Intent(
				"com.teltario.pkgservice.location.FIND_LATE_EVENT");

		mPendingIntent = PendingIntent.getBroadcast(context, 1, intentBoot,
				PendingIntent.FLAG_ONE_SHOT);
		arMgr.cancel(mPendingIntent);
	}

	/**
	 * Schedules an RTC_WAKEUP alarm at wall-clock now plus the given seconds, so the device wakes
	 * for it.
	 */
	private static void startDelayedMonitor(Context context, int seconds) {
		Log.d("CalendarMonitor", "In startDelayedMonitor seconds=" + seconds);

		Calendar c = Calendar.getInstance();
		c.add(Calendar.SECOND, seconds);

		Intent intent = new Intent(
				"com.teltario.pkgservice.location.ACTION_CALENDAR_DELAYED_MONITOR");
		mPendingIntent = PendingIntent.getBroadcast(context, 1, intent,
				PendingIntent.FLAG_ONE_SHOT);
		AlarmManager arMgr = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		arMgr.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), mPendingIntent);
	}
	
	private static void startDelayedFindLateEvent(Context context, int seconds) {
		Log.d("CalendarMonitor", "In startDelayedFindLateEvent seconds=" + seconds);

		Calendar c = Calendar.getInstance();
		c.add(Calendar.SECOND, seconds);

		Intent intent = new Intent("com.teltario.pkgservice.location.FIND_LATE_EVENT");
		mPendingIntent = PendingIntent.getBroadcast(context, 1, intent,
				PendingIntent.FLAG_ONE_SHOT);
		AlarmManager arMgr = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		arMgr.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), mPendingIntent);
	}

	/**
	 * Requests location updates from JuiceLocationService with startCode 1; its result comes back
	 * as the JuiceLocationService action handled in processIntent.
	 */
	private static void startMonitor(Context context) {

		Intent intent = new Intent(context, JuiceLocationService.class);
		intent.putExtra("startCode", 1);

		context.startService(intent);
	}

	/**
	 * For an event starting at T, the early check falls at T-630000 and the start check at
	 * T-30000. If one event qualifies for both, the early time is smaller and wins. For an event 5
	 * minutes away, the early search rejects it because T-630000 is already past, so the start
	 * search picks it at T-30000. With neither found, planning is retried in 86400 seconds, one
	 * day.
	 */
	private static void startNextCalendarEventAlarm(Context context) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
		Event earlyTimeEvent = findNextEventWithLocationOfTodayByEarlyTime(context);
		Event startTimeEvent = findNextEventWithLocationOfTodayByStartTime(context);
		
		long earlyTime = Long.MAX_VALUE;
		long startTime = Long.MAX_VALUE;

		if (earlyTimeEvent != null) {
			earlyTime = earlyTimeEvent.time.getStartMillis()
					- LOCATION_FIXED_BETWEEN_EARLY_SCHEDULED;
		}

		if (startTimeEvent != null) {
			startTime = startTimeEvent.time.getStartMillis()
					- LOCATION_FIXED_BETWEEN_TIME_SCHEDULED;
		}

		long targetTime = Math.min(earlyTime, startTime);

		if (targetTime == Long.MAX_VALUE) {
			startDelayedFindLateEvent(context, 86400);
			mLocationHandler = earlyEventLocationHandler;
		} else {
			Event targetEvent = null;
			// On a tie the early branch is tested first and wins.
			if (targetTime == earlyTime){
				targetEvent = earlyTimeEvent;
				mLocationHandler = earlyEventLocationHandler;
				Log.d("CalendarMonitor", "earlyTimeEvent");
			}
			else if (targetTime == startTime){
				targetEvent = startTimeEvent;
				mLocationHandler = beginEventLocationHandler;
				Log.d("CalendarMonitor", "startTimeEvent");
			}

			if (targetEvent != null) {
				PkgApplication.saveTargeEventUri(context,
						targetEvent.getUri());

				// Integer division truncates to whole seconds, so the alarm may fire up to a
				// second before targetTime.
				int delayedSeconds = (int) ((targetTime - DateTime.now().getMillis()) / 1000);

				startDelayedMonitor(context, delayedSeconds);

				Log.d("CalendarMonitor",
						"Start Time:" + sdf.format(Long.valueOf(targetTime)));

			}
		}

	}

	/**
	 * Chooses among the events that share the found event's exact start millis, using the user's
	 * attendee status. A single match is returned as is.
	 */
	private static Event findBestEventWithSameStartTime(
			Context context, Event targetEvent, List<Event> events) {

		List<Event> eventCandidates = new ArrayList<Event>();
		long start = targetEvent.time.getStartMillis();
		for (Event event : events) {
			if (start == event.time.getStartMillis()) {
				eventCandidates.add(event);
			}
		}

		if (eventCandidates.size() >= 2) {
			List<Integer> statuses = new ArrayList<Integer>();

			for (Event event : eventCandidates) {
				statuses.add(findSelfAttendeeStatus(context, event.id));
			}

			// Prefer an accepted event (1), then a tentative one (4)
			int i;
			for (i = 0; i < statuses.size(); i++) {
				if (statuses.get(i) == 1) {
					return eventCandidates.get(i);
				}
			}

			for (i = 0; i < statuses.size(); i++) {
				if (statuses.get(i) == 4) {
					return eventCandidates.get(i);
				}
			}

			return eventCandidates.get(0);
		}

		return targetEvent;
	}

	/**
	 * Searches the next 24 hours for the candidate whose early check time is still more than 10
	 * seconds ahead, keeping the earliest. Because the comparison is a strict less-than, the first
	 * event seen wins a tie before the same-start tie-break runs.
	 */
	private static Event findNextEventWithLocationOfTodayByEarlyTime(
			Context context) {
		CalendarManager calendarManager = CalendarManager.getInstance(context);
		// Find events of the next day
		ContentValues constrain = createPeriodContentValue(1);
		List<Event> events = calendarManager.findEvents(constrain);

		// Attendees of each event, excluding the user
		Map<Long, List<Attendee>> attendeesMap = calendarManager
				.findAttendeesWithoutSelf(events);

		List<Event> eventCandidates = new ArrayList<Event>();

		long now = DateTime.now().getMillis();

		Event foundEvent = null;

		for (Event event : events) {
			if (isCandidateForLateEvent(context, event, attendeesMap)) {
				eventCandidates.add(event);
				long startTime = event.time.getStartMillis()
						- LOCATION_FIXED_BETWEEN_EARLY_SCHEDULED;
				if (startTime > now && Math.abs(startTime - now) > 10000) {
					if (foundEvent == null) {
						foundEvent = event;
					} else if (startTime < foundEvent.time.getStartMillis()
							- LOCATION_FIXED_BETWEEN_EARLY_SCHEDULED) {
						foundEvent = event;
					}
				}
			}
		}

		if (foundEvent != null) {
			return findBestEventWithSameStartTime(context, foundEvent,
					eventCandidates);
		}

		return null;
	}

	/**
	 * Same search as the early one, but with the 30-second lead.
	 */
	private static Event findNextEventWithLocationOfTodayByStartTime(
			Context context) {
		CalendarManager calendarManager = CalendarManager.getInstance(context);
		// Find events of the next day
		ContentValues constrain = createPeriodContentValue(1);
		List<Event> events = calendarManager.findEvents(constrain);

		List<Event> eventCandidates = new ArrayList<Event>();

		// Attendees of each event, excluding the user
		Map<Long, List<Attendee>> attendeesMap = calendarManager
				.findAttendeesWithoutSelf(events);

		long now = DateTime.now().getMillis();

		Event foundEvent = null;

		for (Event event : events) {
			if (isCandidateForLateEvent(context, event, attendeesMap)) {
				eventCandidates.add(event);
				long startTime = event.time.getStartMillis()
						- LOCATION_FIXED_BETWEEN_TIME_SCHEDULED;

				if (startTime > now && Math.abs(startTime - now) > 10000) {
					if (foundEvent == null) {
						foundEvent = event;
					} else if (startTime < foundEvent.time.getStartMillis()
							- LOCATION_FIXED_BETWEEN_TIME_SCHEDULED) {
						foundEvent = event;
					}
				}
			}
		}

		if (foundEvent != null) {
			return findBestEventWithSameStartTime(context, foundEvent,
					eventCandidates);
		}
		return null;
	}

	/**
	 * Sets dtstart to now and dtend to now plus the given number of days, as the window for
	 * findEvents.
	 */
	private static ContentValues createPeriodContentValue(int days) {
		ContentValues constraint = new ContentValues();
		constraint.put("dtstart", DateTime.now().getMillis());
		constraint.put("dtend",
				DateTime.now().plus(Period.days(days)).getMillis());
		return constraint;
	}

	/**
	 * An event qualifies only if its location looks like an address, it has attendees other than
	 * the user, it is not canceled and the user has not declined.
	 */
	private static boolean isCandidateForLateEvent(Context context,
			Event event, Map<Long, List<Attendee>> attendeeMap) {

		boolean ret = LocationUtils.isProbablyAddress(event.location);

		// If the event does not have other attendees, it's not a candidate
		if (ret) {
			if (!attendeeMap.containsKey(event.id)) {
				ret = false;
			}
		}

		if (ret) {
			// If the event is canceled or self-status is decline (2), it's not a
			// candidate
			if (event.isCanceled()) {
				ret = false;
			} else if (findSelfAttendeeStatus(context, event.id) == 2) {
				ret = false;
			}
		}

		return ret;
	}

	/**
	 * Returns the selfAttendeeStatus column for the event id. It returns 0 when no row or cursor
	 * comes back, and the last row's value if several match.
	 */
	public static int findSelfAttendeeStatus(Context context, long eventId) {
		int status = 0;
		String[] projection = new String[] { "selfAttendeeStatus" };
		ContentResolver cr = context.getContentResolver();
		String whereClause = "_id=?";
		String[] args = { String.valueOf(eventId) };
		Cursor cursor = cr.query(CalendarContract.Events.CONTENT_URI, projection, whereClause,
				args, null);
		try {

			if (cursor != null) {
				while (cursor.moveToNext()) {
					status = cursor.getInt(0);
				}
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return status;
	}
}
