/*
 * Debounces calendar change notifications into sync runs of CalendarSyncService. Change intents
 * record changed event URIs and flags in the preferences file pref_calendar_sync and arm a
 * one-shot alarm broadcast. ACTION_PREPARE_SYNC starts the sync with the stored must-refresh-all
 * and skip-rename flags and then resets them. ACTION_SYNC_FINISHED clears the running flag and
 * reschedules if work piled up in the meantime. A log of recent provider-change timestamps decides
 * a slow sync mode: during bursts of changes the notify is held back, and a single two-minute
 * alarm is set when a burst begins.
 */
package com.teltario.pkgservice.calendar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Log;

import com.teltario.amax.acm.calendar.CalendarManager;
import com.teltario.pkgservice.PkgService;
import com.teltario.pkgservice.TrackedIntentService;
import com.teltario.sitd.whatsnext.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class DelayedSyncService extends TrackedIntentService {
	private static String TAG = DelayedSyncService.class.getSimpleName();
	/**
	 * Process-wide flag that is set when a sync is started and cleared on ACTION_SYNC_FINISHED;
	 * change intents schedule alarms only while it is false.
	 */
	private static volatile boolean syncServiceRunning = false;
	private static PendingIntent mPendingIntent;
	
	/**
	 * Slow sync state derived from the provider-change log: IN while changes arrive in a burst,
	 * OUT otherwise. NO_CHANGE is only an intermediate result inside findMassSyncMode.
	 */
	private enum MassSyncMode { IN, OUT, NO_CHANGE }
	
	public DelayedSyncService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent calendarIntent) {
		String action = null;
		if (calendarIntent != null)
			action = calendarIntent.getAction();
		if (action == null)
			return;
		
		if (action.equals("android.intent.action.PROVIDER_CHANGED") || action.equals("com.teltario.pkgservice.calendar.FORCE_REFRESH_ALL") || action.equals(Intent.ACTION_TIME_CHANGED)) {
			ArrayList<String> eventIdStrs = calendarIntent.getStringArrayListExtra("event_id");
			ArrayList<String> calendarIdStrs = calendarIntent.getStringArrayListExtra("calendar_id");
			CalendarManager cm = CalendarManager.getInstance(this);
			
			List<String> eventUris = null;
			// Explicit event ids are tracked only when no calendar ids come with them. For each
			// id, the id returned by getOriginal is added too when it is not null, and the
			// LinkedHashSet drops duplicates while keeping order.
			if (eventIdStrs != null && !eventIdStrs.isEmpty() && (calendarIdStrs == null || calendarIdStrs.isEmpty())) {
				LinkedHashSet<String> eventUriSet = new LinkedHashSet<String>();
				
				for (String str : eventIdStrs) {
					eventUriSet.add(Uri.withAppendedPath(CalendarContract.Events.CONTENT_URI, str).toString());
					Long forked = cm.getOriginal(Long.parseLong(str));
					if (forked != null)
						eventUriSet.add(Uri.withAppendedPath(CalendarContract.Events.CONTENT_URI, forked.toString()).toString());
				}
				eventUris = new ArrayList<String>(eventUriSet);
				addChangedEventUris(eventUris);
			}
			
			MassSyncMode oldMassSyncMode = null;
			if (action.equals("android.intent.action.PROVIDER_CHANGED")) {
				if (eventUris == null) { // CalendarProvider was updated
					// Without event ids, the change counts only if AccountSyncer reports a change,
					// and in that case a full refresh is forced.
					PkgService.waitForInitialization(this);
					AccountSyncer origSyncer = new AccountSyncer(CalendarManager.getInstance(this));
					if (origSyncer.hasChangedAfterUpdate())
						setMustRefreshAll(true);
					else
						Log.i(TAG, "irrelevant calendar provider change; ignore it");
				}
				else {
					// The mode is read before this change is logged, so it holds the state from
					// before this change for the comparison below.
					oldMassSyncMode = findMassSyncMode();
					putProvideChangedLog();
				}
			}
			else {
				// Force-refresh and time-change intents reset the burst log and the stored mode.
				clearProvideChangedLog();
				if(action.equals(Intent.ACTION_TIME_CHANGED)){
					setSkipRename(true);
					setMustRefreshAll(true);
				}
			}
			
			// While a sync is running nothing is scheduled here; ACTION_SYNC_FINISHED reschedules
			// if must_refresh_all is set or changed URIs remain.
			if (!syncServiceRunning) {
				if (getMustRefreshAll()) {
					clearProvideChangedLog(); // ignore changes until we finish mass refresh
					delaySyncNotify(0);
				}
				else if (action.equals("android.intent.action.PROVIDER_CHANGED")) {
					// At this point the log includes this change. In a burst, only the move from
					// OUT to IN arms an alarm: it fires after two minutes and asks to exit slow
					// sync mode, and later changes in the same burst arm nothing. Outside a burst
					// a 2 s alarm is set.
					MassSyncMode massSyncMode = findMassSyncMode();
					if (massSyncMode == MassSyncMode.IN) {
						if (oldMassSyncMode == MassSyncMode.OUT)
							delaySyncNotify(2 * 60 * 1000L, true);
					}
					else
						delaySyncNotify(2000);
				}
				else
					delaySyncNotify(2000);
			}
		} else if (action.equals("com.teltario.pkgservice.calendar.DelayedSyncService.ACTION_PREPARE_SYNC")) {
			boolean isFreshInstall = calendarIntent.getBooleanExtra("FRESH_INSTALL", false);
			boolean isExitSlowSyncMode = calendarIntent.getBooleanExtra("EXIT_SLOW_SYNC_MODE", false);
			
			if (isExitSlowSyncMode)
				clearProvideChangedLog();
			
			// A fresh install goes ahead even while a sync is marked running.
			if (syncServiceRunning && !isFreshInstall)
				return; // we're in the middle of a sync
			syncServiceRunning = true;
			
			// A pending full refresh is kept; otherwise a fresh install requests one.
			if (!getMustRefreshAll())
				setMustRefreshAll(isFreshInstall);
			
			Intent syncIntent = new Intent(this, CalendarSyncService.class);
			syncIntent.setAction("com.teltario.pkgservice.calendar.CalendarSyncService.ACTION_START_SYNC");
			syncIntent.putExtra("MUST_REFRESH_ALL", getMustRefreshAll());
			syncIntent.putExtra("SKIP_RENAME", getSkipRename());

			startService(syncIntent);
			
			// The flags are reset right after they are handed to CalendarSyncService, so later
			// changes start from a clear state.
			setMustRefreshAll(false);
			setSkipRename(false);
		} else if(action.equals("com.teltario.pkgservice.calendar.DelayedSyncService.ACTION_SYNC_FINISHED")) {
			syncServiceRunning = false;
			
			if (getMustRefreshAll() || !isEventUrisEmpty())
				delaySyncNotify(2000);
		}
	}
	
	/**
	 * Returns the accumulated changed URIs and removes them in the same call, so each URI is
	 * handed out once.
	 */
	public synchronized static List<String> clearChangedEventUris(Context context) { 
		SharedPreferences prefs = context.getSharedPreferences("pref_calendar_sync", Context.MODE_PRIVATE);
		
		List<String> ret = new ArrayList<String>(prefs.getStringSet("event_uris", Collections.<String> emptySet()));
		prefs.edit().remove("event_uris").commit();
		
		if (ret.isEmpty()) // an empty result is reported as null
			ret = null;
		return ret;
	}
	
	private synchronized void addChangedEventUris(List<String> eventUris) {
		SharedPreferences prefs = getSharedPreferences("pref_calendar_sync", Context.MODE_PRIVATE);
		// The set from getStringSet is copied because Android requires that the returned set not
		// be modified; URIs already present merge without duplicates.
		Set<String> set = new HashSet<String>(prefs.getStringSet("event_uris", Collections.<String>emptySet()));
		set.addAll(eventUris);
		prefs.edit().putStringSet("event_uris", set).commit();
	}
	
	private synchronized boolean isEventUrisEmpty() {
		SharedPreferences prefs = getSharedPreferences("pref_calendar_sync", Context.MODE_PRIVATE);
		return prefs.getStringSet("event_uris", Collections.<String>emptySet()).isEmpty();
	}
	
	private synchronized void setMustRefreshAll(boolean mustRefreshAll) {
		SharedPreferences prefs = getSharedPreferences("pref_calendar_sync", Context.MODE_PRIVATE);
		prefs.edit().putBoolean("must_refresh_all", mustRefreshAll).commit();
	}
	
	private synchronized boolean getMustRefreshAll() {
		SharedPreferences prefs = getSharedPreferences("pref_calendar_sync", Context.MODE_PRIVATE);
		return prefs.getBoolean("must_refresh_all", false);
	}
	
	private synchronized boolean getSkipRename() {
		SharedPreferences prefs = getSharedPreferences("pref_calendar_sync", Context.MODE_PRIVATE);
		return prefs.getBoolean("skip_rename", false);
	}
	private synchronized void setSkipRename(boolean skipRename) {
		SharedPreferences prefs = getSharedPreferences("pref_calendar_sync", Context.MODE_PRIVATE);
		prefs.edit().putBoolean("skip_rename", skipRename).commit();
	}
	
	private void delaySyncNotify(long delay, boolean slowSyncMode) {
		Intent delayedIntent = new Intent("com.teltario.pkgservice.calendar.DELAYED_NOTIFY");
		delayedIntent.putExtra("EXIT_SLOW_SYNC_MODE", slowSyncMode);
		// Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
		// extras. AlarmManager.set with it replaces any earlier alarm, which pushes the notify
		// back to now plus delay.
		mPendingIntent = PendingIntent.getBroadcast(this, 1, delayedIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		Logger.d(this, "wait ACTION_DELAYED_NOTIFY");
		AlarmManager arMgr = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
		// RTC uses wall-clock time and does not wake the device.
		arMgr.set(AlarmManager.RTC, System.currentTimeMillis() + delay, mPendingIntent);
	}
	
	private void delaySyncNotify(long delay) {
		delaySyncNotify(delay, false);
	}
	
	/**
	 * Appends the current time to the JSON array of provider-change timestamps and keeps at most
	 * the latest four.
	 */
	private void putProvideChangedLog() {
		SharedPreferences prefs = getSharedPreferences("pref_calendar_sync", Context.MODE_PRIVATE);
		String jsonStr = prefs.getString("prov_change_log", null);
		try {
			JSONArray array;
			if (jsonStr == null)
				array = new JSONArray();
			else
				array = new JSONArray(jsonStr);
			// keep only the last 4 change timestamps
			if (array.length() == 4)
				array.remove(0);
			
			array.put(System.currentTimeMillis());
			prefs.edit().putString("prov_change_log", array.toString()).commit();
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}
	
	private void clearProvideChangedLog() {
		SharedPreferences prefs = getSharedPreferences("pref_calendar_sync", Context.MODE_PRIVATE);
		prefs
			.edit()
			.remove("prov_change_log")
			.remove("mass_sync")
			.commit();
	}
	
	/**
	 * Classifies recent provider changes and stores IN or OUT under mass_sync. Timestamps 0,
	 * 10000, 20000 and 30000 span 30000 ms, which is under 60000, so the result is IN; a last gap
	 * of 200000 ms exceeds 120000, so the result is OUT. Otherwise the stored mode carries over,
	 * defaulting to OUT when none is stored, so the return value is never NO_CHANGE.
	 */
	private MassSyncMode findMassSyncMode() {
		SharedPreferences prefs = getSharedPreferences("pref_calendar_sync", Context.MODE_PRIVATE);
		String jsonStr = prefs.getString("prov_change_log", null);
		MassSyncMode ret = MassSyncMode.NO_CHANGE;
		try {
			JSONArray array;
			if (jsonStr == null)
				array = new JSONArray();
			else
				array = new JSONArray(jsonStr);

			if (array.length() == 4 &&
					array.getLong(3) - 
					array.getLong(0) < 60000L) {
				ret = MassSyncMode.IN;
			}
			
			// The OUT test runs only when IN did not match, and it needs at least two entries.
			if (ret == MassSyncMode.NO_CHANGE && array.length() > 1 && 
					array.getLong(array.length() - 1) -
					array.getLong(array.length() - 2) > 120000L) {
				ret = MassSyncMode.OUT;
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		
		switch (ret) {
		case IN:
		case OUT:
			Logger.i(this, "set slow sync mode to " + ret);
			prefs.edit().putString("mass_sync", ret.toString()).commit();
			break;
		case NO_CHANGE:
			String massSyncStr = prefs.getString("mass_sync", null);
			if (massSyncStr == null) {
				ret = MassSyncMode.OUT;
				prefs.edit().putString("mass_sync", ret.toString()).commit();
			}
			else
				ret = MassSyncMode.valueOf(massSyncStr);
			Logger.i(this, "no change to slow sync mode, continuing as " + ret);
			break;
		}
		return ret;
	}
	
	public static boolean isSyncServiceRunning() {
		return syncServiceRunning;
	}
}
