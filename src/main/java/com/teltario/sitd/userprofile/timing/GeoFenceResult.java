/*
 * Carries one geofence transition: its place id, transition type and time in milliseconds.
 */
package com.teltario.sitd.userprofile.timing;

public class GeoFenceResult {
    public long time = 0;
    public String id;
    public String transition;
}
