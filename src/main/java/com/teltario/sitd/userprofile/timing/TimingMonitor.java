package com.teltario.sitd.userprofile.timing;

import android.content.Context;
import android.content.Intent;

import com.teltario.pkgservice.TrackedReceiver;
import com.teltario.sitd.userprofile.timing.TimingPreference.Direction;
import com.teltario.sitd.userprofile.timing.TimingPreference.Place;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Learns when the user leaves and reaches home and office from the geofence transitions
 * JuiceLocationService broadcasts: each one joins the history of its place and direction, and the
 * mean of that history becomes the place's time profile, unless the user has set it.
 */
public class TimingMonitor extends TrackedReceiver {

	public static List<GeoFenceResult> geoFenceHistory = null;

	@Override
	public void onReceiveTracked(Context context, Intent intent) {
		GeoFenceResult result = parseTransition(intent);
		if (result == null) {
			return;
		}
		if (geoFenceHistory == null) {
			geoFenceHistory = new ArrayList<GeoFenceResult>();
		}
		geoFenceHistory.add(result);
		Place place = Place.valueOf(result.id.toUpperCase(Locale.ROOT));
		Direction direction = result.transition.equals(Direction.ARRIVAL.transitionType)
				? Direction.ARRIVAL : Direction.DEPARTURE;
		if (TimingPreference.loadCustom(context, place, direction)) {
			return;
		}
		TimeCollector collector = TimeCollector.getInstances(context);
		collector.add(place, direction, TimeProfile.create(place.typeCode, result.time, result.transition));
		TimeProfile mean = collector.computeMean(place, direction);
		if (mean != null) {
			TimingPreference.saveProfile(context, place, direction, mean);
		}
	}

	/**
	 * The transition in the extra broadcastGetUpdateGeofence (ids "Home" or "Office", type "enter"
	 * or "exit", and a time for test transitions), or null when there is none.
	 */
	public static GeoFenceResult parseTransition(Intent intent) {
		String json = intent.getStringExtra("broadcastGetUpdateGeofence");
		if (json == null) {
			return null;
		}
		try {
			JSONObject object = new JSONObject(json);
			GeoFenceResult result = new GeoFenceResult();
			result.id = object.getString("geofence.KEY_IDS");
			result.transition = object.getString("geofence.KEY_TRANSITION_TYPE");
			result.time = object.optLong("DEBUG_FAKETIME_KERKER", System.currentTimeMillis());
			return result;
		} catch (JSONException e) {
			return null;
		}
	}
}
