package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics, a remote service: it hands out one tracker per configuration,
 * which keeps the hits it is sent instead of sending them.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private final Map<Integer, Tracker> trackers = new HashMap<Integer, Tracker>();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public synchronized Tracker newTracker(int configResId) {
        if (!trackers.containsKey(configResId)) {
            trackers.put(configResId, new Tracker());
        }
        return trackers.get(configResId);
    }
}
