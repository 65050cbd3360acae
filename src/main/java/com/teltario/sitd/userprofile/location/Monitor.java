package com.teltario.sitd.userprofile.location;

import android.content.Context;
import android.content.Intent;

import com.teltario.pkgservice.TrackedReceiver;
import com.teltario.sitd.userprofile.timing.GeoFenceResult;
import com.teltario.sitd.userprofile.timing.TimingMonitor;

public class Monitor extends TrackedReceiver {

    /**
     * Keeps the departure and arrival history of home and office from the geofence transitions,
     * and ends the monitoring once both places are set by hand.
     */
    @Override
    public void onReceiveTracked(final Context context, final Intent intent) {
        if ("com.teltario.userprofile.location.ACTION_STOP_MONITOR".equals(intent.getAction())) {
            LocationPreference.saveMonitorFinished(context, true);
            return;
        }
        GeoFenceResult result = TimingMonitor.parseTransition(intent);
        if (result != null) {
            String direction = result.transition.equals("enter") ? "arrive" : "leave";
            LocationPreference.addTimeHistory(context,
                    direction + "_" + result.id.toLowerCase() + "_prefkey", result.time);
        }
    }
}
