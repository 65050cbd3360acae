/*
 * Wraps two SharedPreferences stores behind static getters and setters. A private file named
 * "Juice" holds app flags such as log values, tutorial, declaration assent, location prompt and
 * early-notify days. The default preferences hold the user-facing notification, traveling and
 * celebration settings, whose keys come from string resources. Every write uses commit(), so it is
 * stored before the method returns. Saving the declaration assent also notifies one static
 * listener.
 */
package com.teltario.sitd.whatsnext.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.teltario.sitd.whatsnext.R;
import com.teltario.sitd.whatsnext.SKUFinder;

@SuppressWarnings("all")
public class PreferencesManager {

    public static void setLogPref(Context context, String pref, long val) {
        // Mode 0 is Context.MODE_PRIVATE, and every "Juice" accessor opens the same file, so a
        // value written here is read back by getLongPref with the same key.
        SharedPreferences prefs = context.getSharedPreferences("Juice", 0);
        // commit() writes on the calling thread, and its boolean result is discarded here.
        prefs.edit().putLong(pref, val).commit();
    }

    public static long getLongPref(Context context, String pref, long fallback) {
        SharedPreferences prefs = context.getSharedPreferences("Juice", 0);
        return prefs.getLong(pref, fallback);
    }

    public static void setBooleanPref(Context context, String pref, boolean val) {
        SharedPreferences prefs = context.getSharedPreferences("Juice", 0);
        prefs.edit().putBoolean(pref, val).commit();
    }

    public static boolean getBooleanPref(Context context, String pref, boolean fallback) {
        SharedPreferences prefs = context.getSharedPreferences("Juice", 0);
        return prefs.getBoolean(pref, fallback);
    }

    public static void saveTutorialSetting(Context context, boolean isDisplay) {
        SharedPreferences prefs = context.getSharedPreferences("Juice", 0);
        prefs.edit().putBoolean("tutorial", isDisplay).commit();
    }

    public static boolean getTutorialSetting(Context context) {
        // Defaults to true, so the tutorial is shown until saveTutorialSetting(false) has been
        // stored.
        return context.getSharedPreferences("Juice", 0).getBoolean("tutorial", true);
    }

    public static void saveDeclarationAssent(Context context, boolean isAgree) {
        SharedPreferences prefs = context.getSharedPreferences("Juice", 0);
        prefs.edit().putBoolean("agree", isAgree).commit();
        // The value is committed before the listener runs, so a listener that calls
        // getDeclarationAssent sees the new value.
        try {
            if (declarationAssentChangeListener != null) {
                declarationAssentChangeListener.onDeclarationAssentChanged(isAgree);
            }
        } catch (Exception e) {
            // A listener that throws is unregistered and the exception is swallowed, so later
            // changes notify nobody until a new listener is set.
            declarationAssentChangeListener = null;
        }
    }

    public static boolean getDeclarationAssent(Context context) {
        // Defaults to false, meaning there is no assent until saveDeclarationAssent(true) has been
        // stored.
        return context.getSharedPreferences("Juice", 0).getBoolean("agree", false);
    }

    public static void saveNeedAskLocationAccess(Context context, boolean isAgree) {
        SharedPreferences prefs = context.getSharedPreferences("Juice", 0);
        prefs.edit().putBoolean("ask_location_access", isAgree).commit();
    }

    public static boolean getNeedAskLocationAccess(Context context) {
        // Defaults to true, so the app asks for location access until false is saved.
        return context.getSharedPreferences("Juice", 0).getBoolean("ask_location_access", true);
    }

    public static int getEarlyNotifyDay(Context context) {
        // Returns 7 when the key is absent, and this class has no method that writes this key.
        return context.getSharedPreferences("Juice", 0).getInt("early_notify_day", 7);
    }

    public static String getNotificationSound(Context context) {
        String key = context.getString(R.string.pref_key_all_day_calendar_ringtone);
        String defaultNotification = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(key, "asus_whatsnext_default_sound");
        // The placeholder marks a value that was never set. It is replaced by an empty string and
        // stored back, so later calls return "" directly. For example, the first call on a fresh
        // install stores and returns "", while a ringtone string the user picked is returned
        // unchanged.
        if (defaultNotification.equals("asus_whatsnext_default_sound")){
            // use silent ringtone as default
            defaultNotification = "";
            // overwrite
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit().putString(key,defaultNotification).commit();
        }
        return defaultNotification;
    }

    public static boolean getNotificationVibrate(Context context) {
        String key = context.getResources().getString(R.string.pref_key_all_day_calendar_vibrate);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The default comes from a boolean resource, so it can differ by resource configuration.
        boolean defaultVal = context.getResources().getBoolean(R.bool.pref_use_notification_vibrate);
        return pref.getBoolean(key, defaultVal);
    }

    public static boolean getNotificationEnable(Context context) {
        String key = context.getResources().getString(R.string.pref_key_all_day_calendar_notifications);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean defaultVal;
        // If the current SKU is in SKU_SET_DEFAULT_DISABLE_NOTIFICATION, notifications default to
        // off, but a stored value still takes precedence.
        if (SKUFinder.SKU_SET_DEFAULT_DISABLE_NOTIFICATION.contains(SKUFinder.getSKU())) {
            //such item should disable notify
            defaultVal=false;
        } else {
            defaultVal = true;
        }
        return pref.getBoolean(key, defaultVal);
    }

    public static boolean setNotificationEnable(Context context, boolean enable) {
        String key = context.getResources().getString(R.string.pref_key_all_day_calendar_notifications);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns commit()'s result, which is true when the new value was written to storage.
        return pref.edit().putBoolean(key, enable).commit();
    }

    public static boolean isTravelingRemindAllTimeZone(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The setting is stored as a string and parsed. Only a value that parses to 1 returns
        // true, and non-numeric text makes Integer.valueOf throw NumberFormatException.
        int travelingValues = Integer.valueOf(pref.getString(context.getResources().getString(R
                .string.pref_traveling_mode_remind_key), context.getResources().getString(R.string.pref_traveling_mode_remind_default_value)));
        return travelingValues == 1;
    }

    public static CelebrationOption getCelebrationSetting(Context context) {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored string is parsed to an int and mapped by CelebrationOption.valueOf(int). For
        // example, "0" gives VIP_Contacts, "1" or any other number gives All_Contacts, and
        // non-numeric text throws NumberFormatException.
        int value = Integer.parseInt(SP.getString(context.getString(R.string.pref_widget_notifications_key),
                context.getString(R.string.most_exciting)));
        return CelebrationOption.valueOf(value);
    }

    /**
     * There is one static listener for the class: setting a new one replaces the old one, and
     * passing null unregisters it.
     */
    private static OnDeclarationAssentChangeListener declarationAssentChangeListener;
    public static void setOnDeclarationAssentChangeListener(OnDeclarationAssentChangeListener
                                                                    onDeclarationAssentChangeListener){
        declarationAssentChangeListener = onDeclarationAssentChangeListener;
    }
    /**
     * Called from saveDeclarationAssent, on the thread that saves, after the value has been
     * committed.
     */
    public interface OnDeclarationAssentChangeListener{
        void onDeclarationAssentChanged(boolean isAgree);
    }
    /**
     * The numeric codes match the stored celebration preference: 0 for VIP contacts and 1 for all
     * contacts.
     */
    public enum CelebrationOption {
        VIP_Contacts(0), All_Contacts(1);
        public final int value;

        /**
         * This overloads the generated valueOf(String). Unknown codes such as 2 or -1 fall back to
         * All_Contacts instead of throwing.
         */
        public static CelebrationOption valueOf(int value) {
            switch (value){
                case 0:return VIP_Contacts;
                case 1:return All_Contacts;
                default:
                    return All_Contacts;
            }
        }
        CelebrationOption(int value) {
            this.value = value;
        }
    }
}
