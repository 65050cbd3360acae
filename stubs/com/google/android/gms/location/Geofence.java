package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' geofence: a region known by its request id.
 */
public interface Geofence {
    String getRequestId();
}
