package com.teltario.sitd.juice.location.util;

/**
 * EMPTY_STRING is a distinct new String(), so == against a literal empty string is false. Compare
 * with equals.
 */
public final class GeofenceUtils {

    // Used to track what type of request is in process
    public enum REQUEST_TYPE {
        ADD, REMOVE
    }

    // Flag to track the state of a location client request
    public enum REMOVE_TYPE {
        INTENT, LIST
    }

    // Defines the delimiter for creating a String of Geofence IDs from a List
    // of Geofence objects
    public static final CharSequence GEOFENCE_ID_DELIMITER = ",";

    // A bucket so we do not have to carry around null Strings.
    public static final String EMPTY_STRING = new String();

}
