package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.List;

/**
 * Stand-in for Google Play services' location client (old API): connecting succeeds on the main
 * thread, and geofences are reported added (the host raises no transitions).
 */
public class LocationClient implements GooglePlayServicesClient {

    public interface OnAddGeofencesResultListener {
        void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds);
    }

    private final ConnectionCallbacks callbacks;

    public LocationClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        this.callbacks = callbacks;
    }

    @Override
    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callbacks.onConnected(null);
            }
        });
    }

    @Override
    public void disconnect() {
    }

    /**
     * Reports status 0 for every geofence at once and ignores the intent, so no transition is ever
     * sent, unlike Play services.
     */
    public void addGeofences(List<Geofence> added, PendingIntent intent, OnAddGeofencesResultListener listener) {
        String[] ids = new String[added.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = added.get(i).getRequestId();
        }
        listener.onAddGeofencesResult(0, ids);
    }
}
