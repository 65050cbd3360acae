/*
 * Static helpers around a SharedPreferences file named "pkg" that store the global enable switch,
 * the location switch, the last seen app version, a target event URI and a crash counter. The two
 * switches are written with mode 4, and they also send broadcasts and service commands so that the
 * location, timing, calendar and message components start or pause to match. The other keys use
 * mode 0. Each write uses commit, so the value is saved before the method goes on to notify
 * anyone.
 */
package com.teltario.pkgservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.teltario.sitd.userprofile.location.LocationPreference;
import com.teltario.sitd.whatsnext.SKUFinder;

public class PkgApplication {
    public static void saveEnable(Context context, boolean enable) {
        final SharedPreferences pref = context.getSharedPreferences("pkg",4); //4=MODE_MULTI_PROCESS
        // The value is saved before broadcasting, so receivers that read isEnable see the new
        // value.
        pref.edit().putBoolean("ENABLE_ALL", enable).commit();
        // Enabling sends the location and timing BOOT_COMPLETED broadcasts, asks for late-event
        // detection and a full calendar refresh, and starts PkgService with the enable-listener
        // action. Disabling only pauses timing and disables the listener.
        if(enable) {
            Intent intent = new Intent("com.teltario.userprofile.location.BOOT_COMPLETED");
            context.sendBroadcast(intent);
            Intent timingIntent = new Intent("com.teltario.userprofile.timing.BOOT_COMPLETED");
            context.sendBroadcast(timingIntent);
            Intent calendarIntent = new Intent("com.teltario.pkgservice.location.FIND_LATE_EVENT");
            context.sendBroadcast(calendarIntent);
            Intent messagetIntent = new Intent(context, PkgService.class);
            messagetIntent.setAction("com.teltario.pkgservice.ACTION_ENABLE_MESSAGE_LISTENER");
            context.startService(messagetIntent);
            Intent refeshCalendarIntent = new Intent("com.teltario.pkgservice.calendar.FORCE_REFRESH_ALL");
            context.sendBroadcast(refeshCalendarIntent);
       } else {
            Intent timingIntent = new Intent("com.teltario.userprofile.timing.PAUSE_MONITOR");
            context.sendBroadcast(timingIntent);
            Intent messagetIntent = new Intent(context, PkgService.class);
            messagetIntent.setAction("com.teltario.pkgservice.ACTION_DISABLE_MESSAGE_LISTENER");
            context.startService(messagetIntent);
        }
    }

    /**
     * The default applies only when "ENABLE_ALL" was never saved: it is false if the EULA dialog
     * is required or the SKU is in the default-disabled set, and true otherwise.
     */
    public static boolean isEnable(Context context) {
        boolean defaultEnable = true;
        if (SKUFinder.isEULADialogRequried())
            defaultEnable = false;
        if (SKUFinder.SKU_SET_DEFAULT_DISABLE_ALL.contains( SKUFinder.getSKU() )) {
            defaultEnable = false;
        }
        return context.getSharedPreferences("pkg",4).getBoolean("ENABLE_ALL", defaultEnable);
    }

    public static String getSavedVersion(Context context) {
        return context.getSharedPreferences("pkg",0).getString("PKGSERVICE_VERSION",null);
    }

    /**
     * Returns true, and stores the new value, when the installed versionName differs from the
     * stored one. This includes the first run, where prevVersion is null; for example, stored
     * "1.0" with installed "1.1" returns true and saves "1.1".
     */
    public static boolean saveVersion(Context context) {
        final String prevVersion = getSavedVersion(context);
        try {
            final String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            final boolean changed;
            if(changed = !version.equals(prevVersion))
                context.getSharedPreferences("pkg",0).edit().putString("PKGSERVICE_VERSION",version).commit();
            return changed;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public static void saveTargeEventUri(Context context, String uri) {
        final SharedPreferences pref = context.getSharedPreferences("pkg",0);
        // String.valueOf turns a null uri into the text "null", so a later load returns "null"
        // rather than the "" default.
        pref.edit().putString("pref_targetevent_key", String.valueOf(uri)).commit();
    }

    public static String loadTargeEventUri(Context context) {
        String targeEventUri;
        final SharedPreferences pref = context.getSharedPreferences("pkg",0);
        // This gives "" when nothing has been saved.
        targeEventUri = pref.getString("pref_targetevent_key","");
        return  targeEventUri;
    }

    /**
     * Follows the same pattern as saveEnable but for the location switch. Disabling also calls
     * LocationPreference.removeAddress, and neither branch touches the message listener or the
     * calendar refresh.
     */
    public static void saveLocationEnable(Context context, boolean enable) {
        final SharedPreferences pref = context.getSharedPreferences("pkg",4); //4=MODE_MULTI_PROCESS
        pref.edit().putBoolean("location_state", enable).commit();
        if(enable) {
            Intent intent = new Intent("com.teltario.userprofile.location.BOOT_COMPLETED");
            context.sendBroadcast(intent);
            Intent timingIntent = new Intent("com.teltario.userprofile.timing.BOOT_COMPLETED");
            context.sendBroadcast(timingIntent);
            Intent calendarIntent = new Intent("com.teltario.pkgservice.location.FIND_LATE_EVENT");
            context.sendBroadcast(calendarIntent);
        } else {
            Intent timingIntent = new Intent("com.teltario.userprofile.timing.PAUSE_MONITOR");
            context.sendBroadcast(timingIntent);

            LocationPreference.removeAddress(context);
        }
    }

    public static boolean isLocationEnable(Context context) {
        // Location counts as enabled when the switch was never saved.
        return context.getSharedPreferences("pkg",4).getBoolean("location_state", true);
    }

    /**
     * The counter is stored under "cal_sync_crashes" and reads 0 until setCrashes is called.
     */
    public static int getCrashes(Context context) {
        return context.getSharedPreferences("pkg",0).getInt("cal_sync_crashes",0);
    }

    public static void setCrashes(Context context, int crashes) {
        final SharedPreferences prefs = context.getSharedPreferences("pkg",0);
        prefs.edit().putInt("cal_sync_crashes", crashes).commit();
    }
}
