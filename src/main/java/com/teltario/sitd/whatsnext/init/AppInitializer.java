package com.teltario.sitd.whatsnext.init;

import android.content.Context;

import com.teltario.sitd.tool.FastDateTimeZoneProvider;

import java.util.TimeZone;

import org.joda.time.DateTimeZone;

/**
 * Readies what card work needs before it runs: Joda's time zones from the device's, and its
 * default zone set to the device's current one.
 */
public class AppInitializer {

    public static void initialize(Context context) {
        FastDateTimeZoneProvider.setAsDefault();
        DateTimeZone.setDefault(DateTimeZone.forTimeZone(TimeZone.getDefault()));
    }
}
