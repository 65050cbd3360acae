package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu location SDK's client, which no registry serves: once started, it hands
 * its listeners the device's newest known fix (from Android's location providers) on the main
 * thread.
 */
public class LocationClient {

    private final LocationManager locationManager;
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private boolean started;

    public LocationClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    /**
     * Each start posts one pass that hands over the newest last-known fix, or nothing if no
     * provider has one; Baidu's client locates the device itself and keeps reporting.
     */
    public void start() {
        started = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Location newest = null;
                for (String provider : locationManager.getProviders(true)) {
                    Location fix = locationManager.getLastKnownLocation(provider);
                    if (fix != null && (newest == null || fix.getTime() > newest.getTime())) {
                        newest = fix;
                    }
                }
                if (started && newest != null) {
                    for (BDLocationListener listener : listeners) {
                        listener.onReceiveLocation(new BDLocation(newest));
                    }
                }
            }
        });
    }

    public void stop() {
        started = false;
    }
}
