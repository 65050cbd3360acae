/*
 * Holds a fixed coordinate, with optional location text and event URI, and measures distance in
 * metres to other coordinates through Location.distanceBetween. The two proximity checks compare
 * that distance against fixed thresholds.
 */
package com.teltario.pkgservice.location;

import android.location.Location;

/**
 * An immutable coordinate data type
 */
public class Point {
    public final double latitude, longitude;
    public final String eventUri, locationString;
    
    public Point(double latitude, double longitude, String locationText, String eventUri) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.locationString = locationText;
        this.eventUri = eventUri;
    }
    
    public Point(double latitude, double longitude) {
        this(latitude, longitude, null, null);
    }
    
    /**
     * Returns the distance in metres that Location.distanceBetween writes into result[0]. It falls
     * back to -1 only if that read throws.
     */
    public float distanceTo(double latitude, double longitude) {

        float[] result = new float[5];
        Location.distanceBetween(this.latitude, this.longitude, latitude,
                longitude, result);
        float resultAmount = -1;
        try {
            resultAmount = result[0];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultAmount;
    }
    
    /**
     * True when the point is closer than 100 metres.
     */
    public boolean isNear(double latitude, double longitude) {
        final float THRESHOLD = 100;
        return distanceTo(latitude, longitude) < THRESHOLD;
    }

    /**
     * Uses a wider 4377-metre cutoff, so every coordinate that passes isNear also passes this
     * check.
     */
    public boolean isProbablyNear(double latitude, double longitude) {
        final float THRESHOLD = 4377;
        return distanceTo(latitude, longitude) < THRESHOLD;
    }
}
