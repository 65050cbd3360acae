/*
 * Processes broadcast-driven work one intent at a time on the IntentService worker thread,
 * dispatching on the intent action to EventParser, CalendarManager, VIPInfoWatcher and the content
 * provider that stores cards under the "juice", "coffee" and "milk" paths. A shared static
 * TimeCheckManager arms a repeating TIME_CHECK alarm at 8:00 and 21:00; each alarm delivery runs a
 * morning or night celebration check and re-arms itself. Clock, timezone, contact-group and
 * rebuild actions delete the affected card types and regenerate them through checkCelebration or
 * the weather forecast. The static EventParser.isContentProviderUpdate counter is zeroed before
 * dispatch and read afterwards to decide whether to notify "juice" observers. Boot completion is
 * not handled here but re-broadcast after a delay by a Handler.
 */
package com.teltario.sitd.whatsnext.service;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.teltario.amax.acm.calendar.CalendarManager;
import com.teltario.amax.acm.calendar.Event;
import com.teltario.amax.acm.calendar.extend.CelebrationType;
import com.teltario.sitd.pkgevent.CalendarEvent;
import com.teltario.sitd.pkgevent.EventInfo;
import com.teltario.sitd.pkgevent.EventParser;
import com.teltario.sitd.pkgevent.RenderingStrategy;
import com.teltario.sitd.tool.ContactUtils;
import com.teltario.sitd.tool.Formatter;
import com.teltario.sitd.tool.TimeCheckManager;
import com.teltario.sitd.tool.UtilityTools;
import com.teltario.sitd.whatsnext.Logger;
import com.teltario.sitd.whatsnext.R;
import com.teltario.sitd.whatsnext.WhatsNextApp;
import com.teltario.sitd.whatsnext.contentprovider.WhatsNextContentProvider;
import com.teltario.sitd.whatsnext.core.CelebrationManager;
import com.teltario.sitd.whatsnext.core.PkgReceiver;
import com.teltario.sitd.whatsnext.core.PreferencesManager;
import com.teltario.sitd.whatsnext.vipinfo.VIPBadgeSource;
import com.teltario.sitd.whatsnext.vipinfo.VIPInfoWatcher;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseIntentService extends IntentService {

	static String TAG = "WhatsNextParseService";
    /**
     * Built in a field initializer, so the Handler binds to the looper of the thread that
     * constructs the service. The weak reference lets a stopped service be collected before the
     * delayed message fires, which then sends nothing.
     */
    BootCompletedHandler mBootCompletedForwarder = new BootCompletedHandler(new WeakReference<>(this));

	/* for time checking */
	private static TimeCheckManager _tcMgr = null;
	/**
	 * Shared by every instance and used only to format timestamps in log lines.
	 */
	static SimpleDateFormat _format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",
			Locale.getDefault());
    private static CelebrationManager _celebMgr = null;

	public ParseIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Must initial isContentProviderUpdate
		EventParser.isContentProviderUpdate = 0;

		// _tcMgr is static, so the alarm is armed once per process, on the first intent after
		// start; the TIME_CHECK branch below relies on it being non-null.
		if (_tcMgr == null) {
			initAlarm(this);
		}

		if (intent == null) return;
		String action = intent.getAction();
		if (action == null || action.isEmpty()) return;

        // Boot is answered only by scheduling message 1 three seconds later, after which the
        // method returns without touching the provider, notifications or the first-time flag
        // below.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            // forward the boot completion later
            mBootCompletedForwarder.sendEmptyMessageDelayed(1, 3000);
            return;
        }
		// PROVIDER_CHANGED is handled in two places: here to verify stored type 13 and 12 cards,
		// and again inside the else branch, where persistUrgentEvents also runs for it.
		if (action.equals(Intent.ACTION_PROVIDER_CHANGED)) {
			int deleted = EventParser.verifyCelebrationValidInDatabase(this,
					13, 12);
			Log.d(TAG, ">> Check celebration event: " + deleted);
			if (deleted > 0) {
				getContentResolver().notifyChange(Uri.withAppendedPath(
						WhatsNextContentProvider.CONTENT_URI, "juice"), null);
				getContentResolver().notifyChange(Uri.withAppendedPath(
						WhatsNextContentProvider.CONTENT_URI, "coffee"), null);
				UtilityTools.createWhatsNextNoficitaionFromStack(this, false);
			}
		}

		// Badge updates take an exclusive branch; every other action falls into the else block,
		// whose checks are independent ifs rather than else-ifs.
		if ("android.intent.action.BADGE_COUNT_UPDATE".equals(action)) {
			if (intent.hasExtra("badge_vip_count")
					&& intent.hasExtra("badge_count_package_name")) {
				String sourcePackageName = intent.getStringExtra("badge_count_package_name");
				VIPBadgeSource source = VIPBadgeSource.fromPackageName(sourcePackageName);
				if (source != null) {
					VIPInfoWatcher watcher = VIPInfoWatcher.getWatcher(this);
					// A missing "badge_vip_count" cannot occur here because hasExtra was checked,
					// so the -1 default is never used.
					watcher.updateVIPCount(source, intent.getIntExtra("badge_vip_count", -1));
				}
			}
		} else {
			if (action.equals("com.teltario.sitd.whatsnext.PURGE_FALSE_UR_LATE")) {
				EventParser.purgeFalseYouAreLateCard(this);
			}
			if (action.equals("com.teltario.sitd.whatsnext.weatherupdate")) {
				EventParser.updateWeatherForecas(this, true, false);
			}
			if (action.equals("com.teltario.sitd.NEXT_EVENT")) {
				EventParser.persistUpcomingEvents(this, intent);
			}
			if (action.equals("com.teltario.pkgtest.EVENT_RENAMED")
					|| action.equals(Intent.ACTION_PROVIDER_CHANGED)) {
				EventParser.persistUrgentEvents(this, intent);
			}
			if (action.equals("com.teltario.sitd.pkgreceiver.TIME_CHECK")) {
				Logger.i(">> Time check alarm is triggered.");
				CalendarManager clndMgr = CalendarManager.getInstance(this);
				int checkedEarlyDay = PreferencesManager.getEarlyNotifyDay(this);

				int nowHour = new DateTime().get(DateTimeFieldType.hourOfDay());
				// Morning window is 8:00 to 10:59. With an early-notify day of 7 the call searches
				// from midnight three days ahead for 5 days, that is from day +3 to day +8.
				if (nowHour >= 8 && nowHour < 11) {
					Logger.i(">> Morning Checking at "
							+ _format.format(new Date()));
					DateTime dtime = new DateTime(Formatter
							.getDayStart(System.currentTimeMillis())
							+ 24 * 60 * 60 * 1000L);
					Logger.d(">> Morning check time range: "
							+ _format.format(dtime.toDate()) + "-"
							+ _format.format(dtime.plusDays(checkedEarlyDay)
							.toDate()));
					checkCelebration(this, clndMgr, 3, checkedEarlyDay - 2);
				} else if (nowHour >= 21 && nowHour < 24) {
					Logger.i(">> Night Checking...");
					EventParser.updateWeatherForecas(this, true, true);
					DateTime dtime = new DateTime(
							Formatter.getDayStart(System.currentTimeMillis()));
					Logger.d(">> Night check time range: "
							+ _format.format(dtime.toDate()) + "-"
							+ _format.format(dtime.plusDays(checkedEarlyDay)
							.toDate()));
					// Night check searches one day starting at tomorrow's midnight, then refreshes
					// the weather, recomputes the abnormal-event threshold and records analytics.
					checkCelebration(this, clndMgr, 1, 1);
					requestAbnormalEvent();
					AnalyticsService.recordAccountType(this);
					AnalyticsService.recordEventLocation(this);
					AnalyticsService.commitIfIntervalPassed(this);
				}
				Intent tcIntent = new Intent(this, PkgReceiver.class);
				tcIntent.setAction("com.teltario.sitd.pkgreceiver.TIME_CHECK");
				tcIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND
						| Intent.FLAG_RECEIVER_REPLACE_PENDING);
				// Re-arms the next check after every TIME_CHECK delivery, whatever the hour, so
				// the alarm chain continues.
				_tcMgr.setAlarm(System.currentTimeMillis(),
						16777215, tcIntent);
				Logger.d(">> Next time's alarm is setting success.");
			}
			if (action
					.equals("com.teltario.sitd.pkg.EVENT_LOCATION_MISMATCHED")) {
				List<EventInfo> lateEvents = EventParser.persistUrgentEvents(
						this, intent);
				if (lateEvents == null || lateEvents.isEmpty()) {
					// do nothing
				} else {
					// Iterates over a copy so that removing entries from lateEvents inside the
					// loop does not throw ConcurrentModificationException.
					for (EventInfo lateInfo : new ArrayList<>(lateEvents)) {
						if (lateInfo.getType() == 3) {
							CalendarEvent lateEvent = (CalendarEvent) lateInfo;
							// Only type 3 entries are cast to CalendarEvent. Those without contact
							// attendees are dropped from the list; the others may trigger a
							// notification based on their own time zone and start time.
							if (lateEvent.getContactAttendess().isEmpty()) {
								Logger.i("Dont show event with no participants("
										+ lateEvent.getEventId() + ")");
								lateEvents.remove(lateInfo);
							} else {
								Logger.i(">> Late event("
										+ lateEvent.getEventId() + ")");
								UtilityTools.isTriggerNotification(this,
										lateEvent.getTimeZone(),
										lateEvent.getStartTime());
							}
						}
					}
				}
			}
			// A contact anniversary change and a VIP change both rescan celebrations; only the VIP
			// change also records VIP existence for analytics.
			if (action.equals("com.teltario.pkgtest.ANNIVERSARY_UPDATE")
					|| action.equals("com.teltario.vip_update")) {
				recheckCelebration(this);
				if (action.equals("com.teltario.vip_update")) {
					AnalyticsService.setVipExistence(this);
				}
			}
			if (action.equals("com.teltario.whatsnext.rebuild_celebration")) {
				rebuildCelebration(this);
			}
			if (action.equals("com.teltario.whatsnext.rebuild_weather")) {
				rebuildWeather(this);
			}
			if (action.equals("com.teltario.pkgtest.DELETED_EVENT_TODAY")
					|| action.equals("com.teltario.pkgtest.DELETED_ALLDAY_EVENT")) {
				EventParser.persistUrgentEvents(this, intent);
			}
			if (action.equals("com.teltario.pkgtest.EVENT_EXTERMINATED")) {
				List<EventInfo> deleted = EventParser.persistUrgentEvents(
						this, intent);
				Log.d(TAG,
						">> Exterminated event: "
								+ (deleted == null ? 0 : deleted.size()));
			}
			// intent.getAction() is the same string as action, so this behaves like the other
			// two-action checks.
			if (action.equals("com.teltario.pkgtest.NEW_EVENT_TODAY")
					|| intent.getAction().equals(
					"com.teltario.pkgtest.NEW_ALLDAY_EVENT")) {
				List<EventInfo> newEvents = EventParser.persistUrgentEvents(
						this, intent);
				Log.d(TAG, ">> Insert event: "
						+ (newEvents == null ? 0 : newEvents.size()));
			}
			if (action.equals("com.teltario.pkgtest.EVENT_MODIFIED")
					|| action.equals("com.teltario.pkgtest.ALLDAY_EVENT_MODIFIED")) {
				EventParser.persistUrgentEvents(this, intent);
			}
			// The arrival list depends on the current hour. At 9:30 it holds midnight of today,
			// today +3 and today +7; at 22:00 today and today +1; at any other hour only today.
			if (action.equals(Intent.ACTION_TIME_CHANGED)) {
				initAlarm(this);
				int deleted = 0;
				long[] arrival = null;
				int eType[] = { 13, 12 };
				DateTime now = DateTime.now();
				DateTime today = now.withMillisOfDay(0);
				if (now.getMillis() >= today.plusHours(8).getMillis()
						&& now.getMillis() < today.plusHours(11).getMillis()) {
					arrival = new long[] { today.getMillis(),
							today.plusDays(3).getMillis(),
							today.plusDays(7).getMillis() };
				} else if (now.getMillis() >= today.plusHours(21).getMillis()
						&& now.getMillis() < today.plusHours(24).minus(1).getMillis()) {
					arrival = new long[] { today.getMillis(),
							today.plusDays(1).getMillis() };
				} else {
					arrival = new long[] { today.getMillis() };
				}
				// Deletion cascades from "juice" to "coffee" and then to "milk", each step running
				// only if the previous one removed at least one row.
				deleted = EventParser.deleteByCardType(this, "juice", eType, arrival);
				Log.d(TAG, ">> Total delete celebration event(After timezone changed): " + deleted);
				if (deleted > 0) {
					int mFlag = EventParser.deleteByCardType(this,  "coffee", eType, arrival);
					Log.d(TAG, ">> Total delete notification's celebration(After timezone changed): "+ mFlag);
					if (mFlag > 0) {
						mFlag = EventParser.deleteByCardType(this,  "milk", eType, arrival);
						Log.d(TAG, ">> Total delete cover's celebration(After timezone changed): "+ mFlag);
					}
				}
			}
			// Order matters here: Joda's default zone is reset first, so the alarm, the rebuilt
			// celebrations and the date conversions below all use the new zone.
			if (action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
				Log.d(TAG, ">> Before timezone changed:" + DateTimeZone.getDefault());
				WhatsNextApp.initJoda();
				Log.d(TAG, ">> After timezone changed:" + DateTimeZone.getDefault());
				initAlarm(this);
				rebuildCelebration(this);
				EventParser.resetAbnormalEvent(this);
				EventParser.clearAbnormalEvent(this);
				requestAbnormalEvent();
				Uri uri = Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI, "juice");
				// Only rows whose EXTRA_INFO JSON contains a "startDate" key are rewritten. Their
				// stored millisecond times were fixed in the old zone.
				String selection = "EXTRA_INFO like '%\"startDate\":%'";
				ArrayList<ContentProviderOperation> update = new ArrayList<>();
				Cursor cursor = getContentResolver().query(uri, null, selection, null, null);
				long id;
				long startTime;
				long endTime;
				String extraInfo;
				try {
					while (cursor.moveToNext()) {
						extraInfo = cursor.getString(cursor.getColumnIndex("EXTRA_INFO"));
						id = cursor.getLong(cursor.getColumnIndex("_ID"));
						JSONObject jobj = new JSONObject(extraInfo);
						// A date string such as "2020-05-01" is turned into local midnight in the
						// new default zone. The same value is written to both the start-time
						// fields and the TIME column; the end value goes to the end-time fields
						// and END_TIME.
						startTime = LocalDate.parse(jobj.getString("startDate")).toDateTimeAtStartOfDay().getMillis();
						endTime = LocalDate.parse(jobj.getString("endDate")).toDateTimeAtStartOfDay().getMillis();
						jobj.put("startTime", startTime);
						jobj.put("eventStartTime", startTime);
						jobj.put("endTime", endTime);
						jobj.put("eventEndTime", endTime);
						update.add(ContentProviderOperation.newUpdate(uri)
								.withSelection("_ID=" + id, null)
								.withValue("EXTRA_INFO", jobj.toString())
								.withValue("TIME", startTime)
								.withValue("END_TIME", endTime)
								.build());
					}
				} catch (JSONException e) {
					throw new RuntimeException(e);
				} finally {
					cursor.close();
				}
				// All row updates go into one batch against the provider authority. Any JSON or
				// batch failure is rethrown unchecked, which ends handling of this intent.
				try {
					getContentResolver().applyBatch(uri.getAuthority(), update);
				} catch (RemoteException e) {
					throw new RuntimeException(e);
				} catch (OperationApplicationException e) {
					throw new RuntimeException(e);
				}
				// Weather cards are rebuilt by a separate broadcast that comes back into this
				// service as rebuild_weather.
				sendBroadcast(new Intent("com.teltario.whatsnext.rebuild_weather"));
			}
			// Except for the alarm-time action, every action in the else branch ends here. Juice
			// observers are notified only if some EventParser call during this intent raised the
			// counter above zero.
			if (action.equals("com.teltario.deskclock.NEXT_ALARM_TIME_SET")) {
				RenderingStrategy.updateStrategy(this);
			} else {
				if (EventParser.isContentProviderUpdate > 0) {
					getContentResolver().notifyChange(
							Uri.withAppendedPath(
									WhatsNextContentProvider.CONTENT_URI,
									"juice"),
							null);
				}
				// Reset after the check so the count does not carry over into the next intent.
				EventParser.isContentProviderUpdate = 0;

				// The notification stack is built once, on the first such action ever handled, and
				// the preference then keeps it from being rebuilt here again.
				if (!PreferencesManager.getBooleanPref(this, "not_first_time_receive_pkg", false)) {
					UtilityTools.createWhatsNextNoficitaionFromStack(this, false);
					PreferencesManager.setBooleanPref(this, "not_first_time_receive_pkg", true);
				}
			}
		}
	}

	/**
	 * Replaces the shared TimeCheckManager with check points at 8:00 and 21:00 measured in
	 * milliseconds from midnight, then arms the next TIME_CHECK delivery to PkgReceiver. It is
	 * also called after clock and zone changes so that the alarm follows the new wall time.
	 */
	private void initAlarm(Context context) {
		Intent intent = new Intent(context, PkgReceiver.class);
		intent.setAction("com.teltario.sitd.pkgreceiver.TIME_CHECK");
		intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND
				| Intent.FLAG_RECEIVER_REPLACE_PENDING);
		long checkTimeMorning = DateTimeConstants.MILLIS_PER_HOUR * 8;
		long checkTimeNight = DateTimeConstants.MILLIS_PER_HOUR * 21;
		_tcMgr = new TimeCheckManager(context).setCheckPoint(checkTimeMorning,
				checkTimeNight);
		long nextAlarmTime = _tcMgr.setAlarm(System.currentTimeMillis(),
				16777215, intent);
		Log.d(TAG,
				">> Set an alarm success!("
						+ _format.format(new Date(nextAlarmTime)) + ")");
	}

	/**
	 * Removes all stored type 13 and 12 cards regardless of date, using the same juice, coffee,
	 * milk cascade, then searches again from today's midnight. With an early-notify day of 7 the
	 * range is 8 days. Observers of "juice" are then notified.
	 */
	private void rebuildCelebration(Context context) {
		int type[] = { 13, 12 };
		int deleted = EventParser.deleteByCardType(context, "juice", type, null);
		Log.d(TAG, ">> Total delete celebration event(After timezone changed): "+ deleted);
		if (deleted > 0) {
			int mFlag = EventParser.deleteByCardType(context,  "coffee", type, null);
			Log.d(TAG, ">> Total delete notification's celebration(After timezone changed): "+ mFlag);
			if (mFlag > 0) {
				mFlag = EventParser.deleteByCardType(context,  "milk", type, null);
				Log.d(TAG, ">> Total delete cover's celebration(After timezone changed): "+ mFlag);
			}
		}
		UtilityTools.createWhatsNextNoficitaionFromStack(context, false);
		CalendarManager clndMgr = CalendarManager.getInstance(context);
		int checkedEarlyDay = PreferencesManager.getEarlyNotifyDay(context);
		checkCelebration(context, clndMgr, 0, checkedEarlyDay + 1);
		context.getContentResolver().notifyChange(Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI, "juice"), null);
	}

	/**
	 * Removes type 16 and 0 cards. "juice" and "coffee" are always deleted, but "milk" only when
	 * "coffee" lost rows. The notification is then cancelled and rebuilt before a fresh forecast
	 * is requested.
	 */
	private void rebuildWeather(Context context) {
		int type[] = { 16, 0 };

		int deleted = EventParser.deleteByCardType(context, "juice", type, null);
		Logger.d("rebuildWeather delete app:" + deleted);
		int mFlag = EventParser.deleteByCardType(context, "coffee", type, null);
		Logger.d("rebuildWeather delete notification:" + mFlag);
		if(mFlag > 0){
			mFlag =EventParser.deleteByCardType(context, "milk", type, null);
			Logger.d("rebuildWeather delete transcover:" + mFlag);
		}
		UtilityTools.cancelNotification(context);
		UtilityTools.createWhatsNextNoficitaionFromStack(context, false);
		EventParser.updateWeatherForecas(this, true, true);
		context.getContentResolver().notifyChange(Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI, "juice"), null);

	}

	/**
	 * Compares the celebration cards already stored with the birthdays and anniversaries in the
	 * calendar from today's midnight through early-notify day + 1, and adds or removes cards
	 * according to the chosen contact group.
	 */
	private void recheckCelebration(Context context) {
		Logger.d(">> Recheck celebrations.");
		Uri uri = Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI,
				"juice");
		String where = "TYPE IN ('13','12')";
		Cursor cursor = getContentResolver().query(uri,
				new String[] { "EXTRA_INFO" }, where,
				null, null);
		// A null cursor skips the whole recheck, including the calendar queries.
		if (cursor == null) {
			// do nothing
		} else {
			List<CalendarEvent> celebInWhatsNext = new ArrayList<CalendarEvent>();
			try {
				int index = cursor
						.getColumnIndex("EXTRA_INFO");
				while (cursor.moveToNext()) {
					String info = cursor.getString(index);
					// Rows with no EXTRA_INFO are skipped, so they can never count as already
					// shown.
					if (info == null) continue;
					CalendarEvent event = CalendarEvent.toEvent(info, this);
					celebInWhatsNext.add(event);
				}
			} finally {
				cursor.close();
			}
			SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
			// The preference holds a numeric string, read with a default of "1". A value of 0
			// limits celebrations to VIP contacts; any other value disables filtering. A
			// non-numeric value would make parseInt throw.
			int flag = Integer.parseInt(SP.getString(context.getResources().getString(R.string.whatsnext_key),"1"));
			
			
			int checkedEarlyDay = PreferencesManager.getEarlyNotifyDay(this);
        	DateTime dtime = DateTime.now().withMillisOfDay(0);
        	List<Event> birthdays = CalendarManager
	                .getInstance(this)
	                .findCelebrationEvents(dtime.getMillis(),
	                        dtime.plusDays(checkedEarlyDay + 1).getMillis(),
	                        CelebrationType.Birthday);
            handleCelebrationEvents(celebInWhatsNext, birthdays,
            		(flag == 0)?ContactUtils.Group.VIP:ContactUtils.Group.Non
            		);
        	List<Event> anniversaries = CalendarManager.getInstance(this)
        			.findCelebrationEvents(dtime.getMillis(),
        			dtime.plusDays(checkedEarlyDay + 1).getMillis(),
        			CelebrationType.Anniversary);
        	handleCelebrationEvents(celebInWhatsNext, anniversaries,
        		(flag == 0)?ContactUtils.Group.VIP:ContactUtils.Group.Non
        		);
		}
	}

	/**
	 * groups controls filtering. If Non is among them, every calendar event is re-persisted
	 * through an ANNIVERSARY_UPDATE intent. Otherwise only contacts in the given groups are kept:
	 * an event in the group with no stored card is inserted, one outside the group with a stored
	 * card is removed, and the other two cases are left alone.
	 */
	private void handleCelebrationEvents(
	        List<CalendarEvent> eventsInWhatsNext,
	        List<Event> eventsInCalDB,
	        ContactUtils.Group... groups) {
		List<Long> contactIds = new ArrayList<>();
		boolean isNeedFilter = groups != null
                && !Arrays.asList(groups).contains(ContactUtils.Group.Non);
		// The contact ids stay empty when no filtering is done, so isSpecificGroup is false for
		// every event in that case.
		if (isNeedFilter) {
			contactIds = EventParser.extractRawContactIdsFromEvents(this,
					eventsInCalDB);
			contactIds = ContactUtils.getRawContactIdsInGroupOf(this,
					contactIds, groups);
		}

		for (Event event : eventsInCalDB) {
			boolean isSpecificGroup = contactIds.contains(event.rawContactId);
			CalendarEvent found = null;
			// A stored card matches a calendar event only when their event URIs are equal.
			for (CalendarEvent cevent : eventsInWhatsNext) {
				if (event.getUri().equals(cevent.getEventUri())) {
					found = cevent;
					break;
				}
			}

			Logger.d(">> Contact id: " + event.rawContactId
					+ ", isSpecialGroup: " + isSpecificGroup + ", found: "
					+ (found == null ? null : found.getEventId()));
			Intent intent;
			// && binds tighter than ||, so this reads as (filter on, in group, not stored) or
			// (filter off).
			if (isNeedFilter && isSpecificGroup && found == null
					|| !isNeedFilter) {
				intent = new Intent("com.teltario.pkgtest.ANNIVERSARY_UPDATE");
				intent.putExtra("uri", event.getUri());
				Logger.i(this, ">> New contact is inserted! ("
						+ event.rawContactId + "-" + event.id + ")");
				EventParser.persistUrgentEvents(this, intent);
			} else if (isNeedFilter && !isSpecificGroup && found != null) {
				// Removal is keyed by the calendar event id rather than its URI.
				intent = new Intent(
						"com.teltario.pkgtest.EVENT_EXTERMINATED");
				intent.putExtra("eventId", event.id);
				Logger.i(this, ">> Contact is removed! ("
						+ event.rawContactId + "-" + event.id + ")");
				EventParser.persistUrgentEvents(this, intent);
			}
		}
	}

	/**
	 * Searches celebrations from midnight shiftDay days ahead for range days and hands them to
	 * EventParser. For example, shiftDay 1 and range 1 on a Monday search Tuesday 00:00 to
	 * Wednesday 00:00. A null result is treated as none found.
	 */
	public static void checkCelebration(Context context, CalendarManager manager, int shiftDay, int range) {
		DateTime dtime = DateTime.now().withMillisOfDay(0).plusDays(shiftDay);
		Logger.i(">> Search celebration range: " + dtime + " - "
				+ dtime.plusDays(range));
		List<Event> celebrations = manager.findCelebrationEvents(
				dtime.getMillis(), dtime.plusDays(range).getMillis());
		Logger.i(">> Found celebration count: "
				+ (celebrations != null ? celebrations.size() : 0));
		if (celebrations != null) {
			EventParser.parseCelebrationEvent(context, celebrations, true);
		}
	}

	/**
	 * Sets the shared static CalendarEvent.EARLY_EVENT_START_BEFORE before asking EventParser for
	 * abnormal events. When no system alarm is found (-1) the offset is 7 hours; otherwise it is
	 * 30 minutes plus the returned value. For example, a value of 6 hours gives 6.5 hours, logged
	 * as 06:30 tomorrow.
	 */
	private void requestAbnormalEvent() {
		long earliestAlarmInMillis = UtilityTools
				.getSystemEarliestAlarmsInMillis(this,
						DateTimeConstants.MILLIS_PER_MINUTE * 60 * 9);
		if (earliestAlarmInMillis == -1) {
			CalendarEvent.EARLY_EVENT_START_BEFORE = DateTimeConstants.MILLIS_PER_MINUTE * 60 * 7;
		} else {
			CalendarEvent.EARLY_EVENT_START_BEFORE = DateTimeConstants.MILLIS_PER_MINUTE * 30
					+ earliestAlarmInMillis;
		}
		Logger.i(">> System alarm time: "
				+ _format.format(new Date(new DateTime().plusDays(1)
				.withMillisOfDay(0)
				.getMillis()
				+ CalendarEvent.EARLY_EVENT_START_BEFORE)));
		EventParser.requestAbnormalEventInTime(this,
				CalendarEvent.EARLY_EVENT_START_BEFORE);
	}

    /**
     * Static, so it holds no implicit reference to the service; only the weak reference links
     * them.
     */
    private static final class BootCompletedHandler extends Handler {

        WeakReference<Context> mContextRef;

        public BootCompletedHandler(WeakReference<Context> contextRef) {
            mContextRef = contextRef;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only message 1, the code used for boot, is handled. The broadcast is skipped if the
            // context has already been collected.
            if (msg.what == 1 && mContextRef.get() != null) {
                mContextRef.get().sendBroadcast(new Intent("com.teltario.sitd.whatsnext.ACTION_DELAY_BOOT_COMPLETED"));
            }
        }
    }
}
