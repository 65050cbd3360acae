package com.google.android.gms.location;

import java.util.List;

/**
 * Stand-in for Google Play services' activity recognition result: the probable activities.
 */
public class ActivityRecognitionResult {

    private final List<DetectedActivity> probableActivities;

    public ActivityRecognitionResult(List<DetectedActivity> probableActivities) {
        this.probableActivities = probableActivities;
    }

    public List<DetectedActivity> getProbableActivities() {
        return probableActivities;
    }
}
