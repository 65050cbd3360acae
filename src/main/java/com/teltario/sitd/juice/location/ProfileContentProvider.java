/*
 * Exposes a single-row content provider through which other components read and change the user's
 * home and office profile: resolved and custom addresses, coordinates, mean and historical
 * departure and arrival times, and the location-tracking and global enable flags. A query names
 * the place in its selection and the wanted values as projection strings, and the returned cursor
 * computes each column on demand from preferences. An update, again keyed by place, applies
 * whichever time, address and enable keys are present and sends start or pause broadcasts when a
 * flag changes. Custom addresses without coordinates are geocoded on a background thread, waiting
 * for connectivity through a shared static receiver when offline. A scheduled check ends the
 * process once queries and updates have stopped for 30 seconds and no service instance is running.
 */
package com.teltario.sitd.juice.location;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.teltario.pkgservice.NetworkOnReceiver;
import com.teltario.pkgservice.PkgApplication;
import com.teltario.pkgservice.PkgService;
import com.teltario.pkgservice.TrackedContentProvider;
import com.teltario.pkgservice.TrackedCursor;
import com.teltario.pkgservice.location.Point;
import com.teltario.sitd.juice.location.place.Places;
import com.teltario.pkgservice.location.LocationUtils;
import com.teltario.sitd.userprofile.location.AddressProfile;
import com.teltario.sitd.userprofile.location.LocationPreference;
import com.teltario.sitd.userprofile.timing.TimeProfile;
import com.teltario.sitd.userprofile.timing.TimingPreference;
import com.teltario.sitd.userprofile.timing.TimingPreference.Direction;
import com.teltario.sitd.userprofile.timing.TimingPreference.Place;
import com.teltario.sitd.whatsnext.Logger;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileContentProvider extends TrackedContentProvider {
	private static String TAG = "LOCATION_PROFILE";

	/**
	 * Each constant's name serves both as a projection column name in queries and as a
	 * ContentValues key in updates, so renaming one changes the external contract.
	 */
	private enum Function {
		ADDRESS, COARSE_ADDRESS, DEPARTURE_TIME, ARRIVAL_TIME, LATITUDE,
		LONGITUDE, DEPARTURE_HISTORY, ARRIVAL_HISTORY,
		ENABLE_LOCATION_TRACKING, ENABLE_ALL
	}

	@Override
	public boolean trackedOnCreate() {
		return false;
	}

	@Override
	public Cursor trackedQuery(Uri uri, String[] functionStrings,
			String selection, String[] selectionArgs, String sortOrder) {
		Place tempPlace;
		try {
			// The selection must be exactly a Place constant name such as "HOME"; anything else,
			// including null, makes valueOf throw and the query answers null instead of a cursor.
			tempPlace = Place.valueOf(selection);
		} catch (Exception e) {
			Log.w(TAG, "wrong place: " + selection, e);
			return null;
		}
		final Place place = tempPlace;

		final Function[] functions = new Function[functionStrings.length];
		int i = 0;
		// The index is declared outside the loop so the catch block can log the projection entry
		// that failed to parse.
		try {
			for (i = 0; i < functionStrings.length; i++) {
				functions[i] = Function.valueOf(functionStrings[i]);
			}
		} catch (Exception e) {
			Log.w(TAG, "wrong function: " + functionStrings[i], e);
			return null;
		}

		// Stamping the access time keeps the idle-shutdown check below from exiting while clients
		// are active.
		lastAccess = System.currentTimeMillis();
		// The cursor holds no data; each getter looks up functions[column] and reads the current
		// preference value at call time, so two reads of one column can differ.
		return new TrackedCursor() {
			@Override
			public int getInt(int column) {
				return 0;
			}

			@Override
			public long getLong(int column) {
				// Times are mean values kept under per-place preference keys; the enable flags
				// come back as 1 or 0, and unmatched functions give -1.
				switch (functions[column]) {
				case DEPARTURE_TIME:
					switch (place) {
					case HOME:
						return LocationPreference.getMeanTime(getContext(), "leave_home_prefkey");
					case OFFICE:
						return LocationPreference.getMeanTime(getContext(), "leave_office_prefkey");
					default:
						break;
					}
				case ARRIVAL_TIME:
					switch (place) {
					case HOME:
						return LocationPreference.getMeanTime(getContext(), "arrive_home_prefkey");
					case OFFICE:
						return LocationPreference.getMeanTime(getContext(), "arrive_office_prefkey");
					default:
						break;
					}
				case ENABLE_LOCATION_TRACKING:
					boolean ret = PkgApplication.isLocationEnable(getContext());
					Log.i(TAG, "LocationPreference.isLocationEnable: " + ret);
					return ret ? 1 : 0;
				case ENABLE_ALL:
					boolean ret2 = PkgApplication.isEnable(getContext());
					Log.i(TAG, "PkgApplication.isEnable: " + ret2);
					return ret2 ? 1 : 0;
				}
				return -1;
			}

			@Override
			public short getShort(int column) {
				return 0;
			}

			@Override
			public float getFloat(int column) {
				return 0;
			}

			@Override
			public double getDouble(int column) {
				// When no resolved address profile exists, Double.MIN_VALUE is returned, the same
				// value stored after a failed geocoding lookup.
				AddressProfile prof;
				switch (functions[column]) {
				case LATITUDE:
					prof = getAddressProf();
					if (prof != null) {
						return prof.latitude;
					}
					break;
				case LONGITUDE:
					prof = getAddressProf();
					if (prof != null) {
						return prof.longitude;
					}
					break;
				}
				return Double.MIN_VALUE;
			}

			// Shared by the coordinate and address getters; it yields null when no resolved
			// profile has been saved for the place.
			private AddressProfile getAddressProf() {
				AddressProfile prof = null;
				switch (place) {
				case HOME:
					prof = LocationPreference.loadHomeAddress(getContext());
					Log.i(TAG, "Trying to read home address: " + prof);
					break;
				case OFFICE:
					prof = LocationPreference.loadOfficeAddress(getContext());
					Log.i(TAG, "Trying to read office address: " + prof);
					break;
				}
				return prof;
			}

			@Override
			public String getString(int column) {
				switch (functions[column]) {
				case ADDRESS:
					AddressProfile prof = getAddressProf();
					if (prof != null) {
						return prof.address;
					}
					// Without a resolved profile, the address the user typed for that place is
					// returned instead, so a client sees its own address before geocoding
					// finishes.
					switch (place) {
					case HOME:
						return LocationPreference.loadCustomHomeAddress(getContext());
					case OFFICE:
						return LocationPreference.loadCustomOfficeAddress(getContext());
					default:
						return null;
					}
				case COARSE_ADDRESS:
					AddressProfile prof2 = getAddressProf();
					if (prof2 != null) {
						return prof2.roughAddress;
					}
					return null;
				case DEPARTURE_HISTORY:
					switch (place) {
					case HOME:
						return LocationPreference.getTimeHistory(getContext(), "leave_home_prefkey");
					case OFFICE:
						return LocationPreference.getTimeHistory(getContext(), "leave_office_prefkey");
					default:
						break;
					}
				case ARRIVAL_HISTORY:
					switch (place) {
					case HOME:
						return LocationPreference.getTimeHistory(getContext(), "arrive_home_prefkey");
					case OFFICE:
						return LocationPreference.getTimeHistory(getContext(), "arrive_office_prefkey");
					default:
						break;
					}
				}
				return null;
			}

			@Override
			public boolean isNull(int column) {
				return false;
			}

			@Override
			public int getType(int column) {
				// Maps each function to the cursor type its getter serves, letting generic cursor
				// readers pick getString, getDouble or getLong.
				switch (functions[column]) {
				case ARRIVAL_HISTORY:
				case ADDRESS:
				case COARSE_ADDRESS:
				case DEPARTURE_HISTORY:
					return Cursor.FIELD_TYPE_STRING;
				case LATITUDE:
				case LONGITUDE:
					return Cursor.FIELD_TYPE_FLOAT;
				case ARRIVAL_TIME:
				case DEPARTURE_TIME:
				case ENABLE_LOCATION_TRACKING:
				case ENABLE_ALL:
					return Cursor.FIELD_TYPE_INTEGER;
				default:
					return Cursor.FIELD_TYPE_NULL;
				}
			}

			@Override
			public String[] getColumnNames() {
				// Column names are the caller's own projection strings, so getColumnIndex with a
				// function name finds the matching column.
				return functionStrings;
			}

			@Override
			public int getCount() {
				// There is always exactly one row, whatever the projection.
				return 1;
			}

		};
	}

	@Override
	public Uri trackedInsert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int trackedDelete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	/**
	 * Loads the stored profile, replaces only its time, writes it back, then flags the value as
	 * user-set for that place and direction.
	 */
	private void saveCustomTimeProfile(Place place, Direction direction,
			Long time) {
		TimeProfile profile = TimingPreference.loadProfile(getContext(), place, direction);
		profile.setTime(time);
		TimingPreference.saveProfile(getContext(), place, direction, profile);
		TimingPreference.saveCustom(getContext(), place, direction, true);
	}

	@Override
	public int trackedUpdate(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// Unlike trackedQuery, an unknown or null selection is not caught here, so valueOf's
		// exception reaches the caller.
		Place place = Place.valueOf(selection);

		// The result stays 0 only when none of the recognised keys is present; any handled key
		// makes it 1.
		int ret = 0;
		boolean enable;
		// Departure and arrival are independent keys, so one update may set both, each saved as a
		// custom time profile.
		Long time = values.getAsLong(Function.DEPARTURE_TIME.name());
		if (time != null) {
			saveCustomTimeProfile(place, Direction.DEPARTURE, time);
			ret = 1;
		}
		time = values.getAsLong(Function.ARRIVAL_TIME.name());
		if (time != null) {
			saveCustomTimeProfile(place, Direction.ARRIVAL, time);
			ret = 1;
		}
		String address = values.getAsString(Function.ADDRESS.name());
		if (address != null) {
			ret = setAddress(place, address);
			// After a new custom address is stored, the location monitor is stopped if both home
			// and office now have one.
			stopLocationMonitor();
		}
		Integer field = values
				.getAsInteger(Function.ENABLE_LOCATION_TRACKING.name());
		if (field != null) {
			Log.i(TAG, "enableLocationTracking: " + field);
			// Only the value 1 enables; 0 or any other integer disables.
			enable = field == 1;
			PkgApplication.saveLocationEnable(getContext(), enable);
			// Enabling broadcasts the two restart actions and a late-event check; disabling pauses
			// timing monitoring and removes the stored address.
			if (enable) {

				Intent intent = new Intent(
						"com.teltario.userprofile.location.BOOT_COMPLETED");
				getContext().sendBroadcast(intent);

				intent = new Intent("com.teltario.userprofile.timing.BOOT_COMPLETED");
				getContext().sendBroadcast(intent);

				intent = new Intent("com.teltario.pkgservice.location.FIND_LATE_EVENT");
				getContext().sendBroadcast(intent);

			} else {
				Intent intent = new Intent(
						"com.teltario.userprofile.timing.PAUSE_MONITOR");
				getContext().sendBroadcast(intent);
				
				LocationPreference.removeAddress(getContext());
			}
			ret = 1;
		}
		// The global flag repeats the location broadcasts and additionally starts or stops the
		// message listener in the service, with a calendar refresh on enable.
		field = values.getAsInteger(Function.ENABLE_ALL.name());
		if (field != null) {
			Log.i(TAG, "enableAll: " + field);
			enable = field == 1;
			PkgApplication.saveEnable(getContext(), enable);
			if (enable) {
				Intent intent = new Intent(
						"com.teltario.userprofile.location.BOOT_COMPLETED");
				getContext().sendBroadcast(intent);
				
				intent = new Intent("com.teltario.userprofile.timing.BOOT_COMPLETED");
				getContext().sendBroadcast(intent);
					
				intent = new Intent("com.teltario.pkgservice.location.FIND_LATE_EVENT");
				getContext().sendBroadcast(intent);

				intent = new Intent(getContext(), PkgService.class);
				intent.setAction("com.teltario.pkgservice.ACTION_ENABLE_MESSAGE_LISTENER");
				getContext().startService(intent);

				intent = new Intent("com.teltario.pkgservice.calendar.FORCE_REFRESH_ALL");
				getContext().sendBroadcast(intent);
			} else {
				Intent intent = new Intent(
						"com.teltario.userprofile.timing.PAUSE_MONITOR");
				getContext().sendBroadcast(intent);

				intent = new Intent(getContext(), PkgService.class);
				intent.setAction("com.teltario.pkgservice.ACTION_DISABLE_MESSAGE_LISTENER");
				getContext().startService(intent);
			}
			ret = 1;
		}
		lastAccess = System.currentTimeMillis();
		return ret;
	}

	/**
	 * Saves the custom address, then resolves its coordinates at once when a network is available,
	 * or registers the shared receiver to do so when connectivity returns.
	 */
	private int setAddress(Place place, String address) {
		int ret = 1;
		switch (place) {
		case HOME:
			LocationPreference.saveCustomHomeAddress(getContext(), address);
			break;
		case OFFICE:
			LocationPreference.saveCustomOfficeAddress(getContext(), address);
			break;
		}
		if (LocationUtils.isNetworkAvailable(getContext())) {
			lookupCoordinatesForCustomAddress(getContext(), place);
		} else {
			networkChangeReceiver.registerTo(getContext());
		}
		return ret;
	}

	/**
	 * Monitoring is only stopped once both places have a custom address; with just one set it
	 * keeps running.
	 */
	private void stopLocationMonitor() {// for Location
		Context context = getContext();
		String customHome = LocationPreference.loadCustomHomeAddress(context);
		String customOffice = LocationPreference
				.loadCustomOfficeAddress(context);

		if (customHome != null && customOffice != null) {
			Intent intent = new Intent(
					"com.teltario.userprofile.location.ACTION_STOP_MONITOR");
			context.sendBroadcast(intent);
		}
	}

	@Override
	public String trackedGetType(Uri uri) {
		return null;
	}

	/**
	 * One static receiver is shared by every lookup path; its running flag keeps concurrent
	 * network-on events from starting overlapping lookups, and the lookup thread clears it when
	 * done.
	 */
	private static NetworkOnReceiver networkChangeReceiver = new NetworkOnReceiver() {
		@Override
		public void onNetworkOn(Context context) {
			if (!isTaskRunning()) {
				setTaskRunning(true);
				lookupCoordinatesForCustomAddress(context, Place.HOME,
						Place.OFFICE);
			}
		}
	};

	/**
	 * Blocks the calling thread, retrying without pause for up to 10 seconds, and returns null if
	 * no valid latitude and longitude pair came back in that time.
	 */
	public static Point getCoordinates(Context context, String address) {
		long startTime = System.currentTimeMillis();
		Point point = null;
		int counter = 0;
		while (System.currentTimeMillis() - startTime < 10000) {
			Log.i(TAG, "finding coordinates; attempt" + counter++);
			String mAddress = "";
			Places places = new Places();
			JSONObject json = new JSONObject();

			try {
				// If the response fails to parse, json stays an empty object, both optDouble calls
				// give NaN and the attempt is retried.
				json = new JSONObject(places.getLocationByAddress(context, address, ""));
			} catch (JSONException e) {
                Logger.e("Convert JSON error.");
			}

			// For a reply with latitude 1.5 and longitude 2.5 this builds "1.5,2.5", which is
			// split and parsed into Point(1.5, 2.5); a missing field yields "NaN" and is rejected.
			StringBuilder sb = new StringBuilder();
			sb.append(json.optDouble("latitude"));
			sb.append(",");
			sb.append(json.optDouble("longitude"));
			mAddress = sb.toString();

			if (mAddress.length() > 1 && mAddress.contains(",") && !mAddress.contains("NaN")) {
				String[] coordinates = mAddress.split(",");
				point = new Point(Double.parseDouble(coordinates[0]),
						Double.parseDouble(coordinates[1]));
				break;
			}
		}
		return point;
	}

	/**
	 * A place counts as pending only while a custom address exists but no resolved profile has
	 * been saved; null means nothing to look up.
	 */
	private static String getPendingAddress(Context context, Place place) {
		String ret = null;
		String customAddr;
		switch (place) {
		case HOME:
			customAddr = LocationPreference.loadCustomHomeAddress(context);
			AddressProfile profile = LocationPreference
					.loadHomeAddress(context);
			if (customAddr != null && profile == null) {
				ret = customAddr;
			}
			break;
		case OFFICE:
			customAddr = LocationPreference.loadCustomOfficeAddress(context);
			AddressProfile profile2 = LocationPreference
					.loadOfficeAddress(context);
			if (customAddr != null && profile2 == null) {
				ret = customAddr;
			}
			break;
		}
		return ret;
	}

	/**
	 * Runs off the calling thread, so callers from the provider or receiver return at once; places
	 * without a pending address are skipped.
	 */
	public static void lookupCoordinatesForCustomAddress(
			final Context context, final Place... places) {
		Log.e(TAG, "lookupCoordinatesForCustomAddress " + places,
				new Exception());
		new Thread() {
			@Override
			public void run() {
				// Lookups wait until the service has finished initializing before reading
				// preferences or calling the geocoder.
				PkgService.waitForInitialization(context);
				for (Place place : places) {
					String address = getPendingAddress(context, place);
					if (address == null || address.isEmpty()) {
						continue;
					}
					// A failed lookup still saves a placeholder point, which makes the place no
					// longer pending.
					Point point = getCoordinates(context, address);
					if (point == null) {
						// to prevent lookupCoordinatesForCustomAddress is
						// called multiple times when server error occurred
						point = new Point(Double.MIN_VALUE, Double.MIN_VALUE);
					}
					Log.e(TAG, "coordinates saved for " + place, new Exception());
					switch (place) {
					case HOME:
						LocationPreference.saveHomeAddress(context,
								point.latitude, point.longitude, null);
						break;
					case OFFICE:
						LocationPreference.saveOfficeAddress(context,
								point.latitude, point.longitude, null);
						break;
					}
				}
				// The receiver is dropped only when neither place is still pending; unregistering
				// a receiver that was never registered throws, which is caught and logged.
				if (!hasMissingCoordinates(context)) {
					try {
						context.unregisterReceiver(networkChangeReceiver);
					} catch (RuntimeException e) {
						Log.w(TAG, "unregister failed", e);
					}
				}
				networkChangeReceiver.setTaskRunning(false);
			}
		}.start();
	}

	/**
	 * True while either home or office has a custom address with no saved coordinates.
	 */
	private static boolean hasMissingCoordinates(Context context) {
		return getPendingAddress(context, Place.HOME) != null
				|| getPendingAddress(context, Place.OFFICE) != null;
	}

	/**
	 * Entry point for resolving pending addresses: runs the lookup now when online, otherwise
	 * waits for the receiver's network-on callback.
	 */
	public static void findCoordinatesIfNeeded(Context context) {
		if (hasMissingCoordinates(context)) {
			if (!LocationUtils.isNetworkAvailable(context)) {
				networkChangeReceiver.registerTo(context);
			} else {
				networkChangeReceiver.onNetworkOn(context);
			}
		}
	}

	/**
	 * Starting at Long.MAX_VALUE makes now minus lastAccess negative, so the idle check cannot
	 * fire before the first query or update.
	 */
	private long lastAccess = Long.MAX_VALUE;
	/**
	 * A single worker runs only the idle check scheduled in the initializer below.
	 */
	private final ScheduledThreadPoolExecutor schExe = new ScheduledThreadPoolExecutor(
			1);
	{
		schExe.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				// Checked every 10 seconds after a 10-second delay: the process exits only with no
				// service instance, the inherited counter at zero and 30 seconds since the last
				// query or update, so a query at 0 s allows exit at the 30 s or 40 s check.
				if (PkgService.INSTANCE == null && counter.get() == 0
						&& (System.currentTimeMillis() - lastAccess >= 30000)) {
					Log.d(TAG,
							"Profile content provider idles for 30 seconds without PKG service running; shutting down.");
					System.exit(0);
				}
			}
		}, 10, 10, TimeUnit.SECONDS);
	}
}
