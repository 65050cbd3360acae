/*
 * Reads and writes the feature's user settings, mostly in the default SharedPreferences plus one
 * system-wide lock-screen flag, and switches whole subsystems on or off to match them. Each
 * instance keeps the application context and preference keys resolved once, and the getters fall
 * back to resource-based or SKU-based defaults when nothing is stored. enableAll starts the
 * services (analytics, card fetchers, reminders, VIP count and receivers) and then the
 * preference-gated features before it forces a card update. disableAll undoes the same pieces and
 * checks the same preferences. Turning analytics off runs in a background task, so its OFF state
 * takes effect after the call has returned.
 */
package com.teltario.sitd.whatsnext;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;

import com.teltario.amax.analytics.AnalyticsService;
import com.teltario.amax.analytics.AnalyticsService.SettingAction;
import com.teltario.amax.analytics.AnalyticsService.State;
import com.teltario.sitd.tool.ToolAccess;
import com.teltario.sitd.tool.LocationAccessUtils;
import com.teltario.sitd.whatsnext.card.CardSource;
import com.teltario.sitd.whatsnext.card.CardUpdater;
import com.teltario.sitd.whatsnext.card.CardUpdater.Target;
import com.teltario.sitd.whatsnext.card.UpdateType;
import com.teltario.sitd.whatsnext.notification.WhatsNextNotification;
import com.teltario.sitd.whatsnext.vipinfo.VIPInfoWatcher;

import java.io.File;

public class WhatsNextSettings {
    /**
     * If this file exists on external storage, isDebugMode reports debug mode even on a build that
     * is not userdebug.
     */
    private static final String debugFilePath = Environment
            .getExternalStorageDirectory().getPath() + "/userdebug";

    /**
     * Maps the stored weather preference string to a choice; each constant holds the string
     * resource whose text is the value that gets stored.
     */
    public enum WeatherSetting {
        ALWAYS(R.string.show_weather_always),
        ONLY_ABNORMAL(R.string.show_weather_only_abnormal),
        NEVER(R.string.show_weather_never);

        private final int valueRes;

        WeatherSetting(int valueRes) {
            this.valueRes = valueRes;
        }

        /**
         * Matches by comparing localized resource text with value, so the stored string must equal
         * the text of one of the three resources in the current locale. A value that matches none
         * of them, including null, yields null.
         */
        public static WeatherSetting fromValue(String value, Context context) {
            for (WeatherSetting setting : WeatherSetting.values()) {
                if (context.getString(setting.valueRes).equals(value)) {
                    return setting;
                }
            }
            return null;
        }
    }

    /**
     * Shuts analytics down off the main thread: the setting mark and the report dump run in
     * doInBackground, and after a 200 ms pause onPostExecute sets both analytics services OFF on
     * the main thread.
     */
    private class AnalyticsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            AnalyticsService.markSettingItem(context, SettingAction.APP_SERVICE);
            AnalyticsService.dumpReport(context);
            try {
                // If the sleep is interrupted, the stack trace is printed and the task still
                // returns, so onPostExecute still turns analytics off.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Sets both the library service and the app's own service wrapper OFF, the same pair
            // that setAnalyticsService sets when turning analytics on.
            AnalyticsService.setState(context, State.OFF);
            com.teltario.sitd.whatsnext.service.AnalyticsService.setEnabled(
                    com.teltario.sitd.whatsnext.service.AnalyticsService.State.OFF);
            Logger.info(WhatsNextSettings.this, "setting google analytics to " + State.OFF);
        }
    }
    /**
     * Holds the application context rather than the caller's, so neither this object nor its
     * AnalyticsTask keeps an Activity alive.
     */
    final Context context;
    private final SharedPreferences preferences;
    /**
     * Both keys are resolved once from string resources in the constructor.
     */
    private final String enableKey, obsoleteKey;

    public WhatsNextSettings(Context context) {
        this.context = context.getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        enableKey = context.getString(R.string.settings_enable_key);
        obsoleteKey = context.getString(R.string.settings_obsolete_key);
    }

    /**
     * Returns true only when the obsolete flag is off, the calendar app's card deck activity
     * cannot be resolved, and the enable preference is true (it is false when unset). While the
     * flag is off and the card deck is available, every call sends the obsolete broadcast instead
     * and returns false.
     */
    public boolean isEnabled() {
        boolean isEnabled = false;
        // SKU checks are evaluated but do not affect the result
        if (SKUFinder.isDebugSku()) {
        }
        if (SKUFinder.SKU_SET_DEFAULT_DISABLE_ALL.contains(SKUFinder.getSKU())) {
        }
        if (!isObsolete()) {
            if (isCalendarCardDeckAvailable()) {
                Intent intent = new Intent();
                intent.setAction("com.teltario.stid.whatsnext.OBSOLETE_WHATSNEXT");
                context.sendBroadcast(intent);
            } else {
                isEnabled = preferences.getBoolean(enableKey, false);
            }
        }
        return isEnabled;
    }
    
    /**
     * Reads the same key as isEnabled but defaults to true, so with nothing stored this returns
     * false and isEnabled also returns false.
     */
    public boolean isNotificationDisabled() {
        return !preferences.getBoolean(enableKey, true);
    }

    /**
     * Builds a new instance on each call, so the side effects of isEnabled, including the obsolete
     * broadcast, happen here too.
     */
    public static boolean isWhatsNextEnabled(Context context) {
        return new WhatsNextSettings(context).isEnabled();
    }

    public void setEnabled(boolean value) {
        // commit writes synchronously on the calling thread; its success result is ignored.
        preferences.edit().putBoolean(enableKey, value).commit();
    }

    public boolean isObsolete() {
        return preferences.getBoolean(obsoleteKey, false);
    }

    public void setObsolete(boolean isObsolete) {
        preferences.edit().putBoolean(obsoleteKey, isObsolete).commit();
    }

    /**
     * An empty string means silent and maps to the platform's ringtone_silent string, or to an
     * empty string if that resource is absent. If the query returns no cursor, no row or a null
     * title, the method falls back to the silent title through one recursive call with "". Any
     * exception, including equals failing on a null uriStr, yields an empty title and is logged,
     * and the finally block always closes the cursor.
     */
    public String getRingtoneTitle(String uriStr) {
        String ringtoneTitle = null;
        Cursor cursor = null;
        try {
            if (uriStr.equals("")) {
                // getIdentifier returns 0 when the android package has no resource with this name.
                int id = Resources.getSystem().getIdentifier(
                        "ringtone_silent", "string", "android");
                if (id != 0) {
                    ringtoneTitle = context.getString(id);
                } else {
                    ringtoneTitle = "";
                }
            } else {
                Uri uri = Uri.parse(uriStr);
                // Only the TITLE column is projected, which is why the title is read from column
                // 0.
                String[] proj = new String[]{MediaStore.Audio.Media.TITLE};
                cursor = context.getContentResolver().query(uri, proj, null,
                        null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    ringtoneTitle = cursor.getString(0);
                }
                if (ringtoneTitle == null) {
                    ringtoneTitle = getRingtoneTitle("");
                }
            }
        } catch (Exception e) {
            ringtoneTitle = "";
            Logger.logException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ringtoneTitle;
    }

    /**
     * When true, requests a TIME_PASSED card update that forces the notification; when false,
     * rebuilds and dismisses the notification. Analytics state is not changed here.
     */
    public void setGoogleAnalytics(boolean state) {
        if (state) {
            CardUpdater.requestUpdate(UpdateType.TIME_PASSED, context, Target.FORCE_NOTIFICATION);
        } else {
            WhatsNextNotification.rebuildAndDismiss(context);
        }
    }

    /**
     * Depart receivers are enabled only when location access is on, and the result says whether
     * they were.
     */
    public boolean enableLocationTracking() {
        boolean isGPSEnabled = LocationAccessUtils.isLocationAccessEnabled(context);
        if (isGPSEnabled) {
            Receivers.enableDepartReceivers(context);
        }
        return isGPSEnabled;
    }

    /**
     * Runs unconditionally, whatever the location access state.
     */
    public void disableLocationTracking() {
        Receivers.disableDepartReceivers(context);
    }

    public boolean setLockScreenWhatsNext(boolean enable) {
        // Writes 1 or 0 to a system-wide setting. Returns false if the write fails or throws.
        boolean ret;
        try {
            ret = Settings.System.putInt(context.getContentResolver(),
                    "asus_lockscreen_whatsnext", enable ? 1 : 0);
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }

    /**
     * A missing setting reads as 0, and only a stored value of exactly 1 counts as on.
     */
    public boolean isLockScreenWhatsNext() {
        return Settings.System.getInt(context.getContentResolver(),
                "asus_lockscreen_whatsnext", 0) == 1;
    }

    /**
     * Defaults to true, so for users who never changed the preference, enableFeatures turns the
     * lock-screen flag on and disableAll turns it off.
     */
    public boolean isShowOnLockScreen() {
        return preferences.getBoolean(
                context.getString(R.string.settings_show_lock_screen_key), true);
    }

    /**
     * If the device does not support location tracking, that overrides the preference; the
     * preference itself defaults to true.
     */
    public boolean isLocationTrackingEnabled() {
        return !WhatsNextApp.isLocationTrackingUnsupported()
                && preferences.getBoolean(context
                        .getString(R.string.settings_location_tracking_key), true);
    }

    /**
     * With no stored value, the default is off for SKUs in SKU_SET_DEFAULT_DISABLE_NOTIFICATION and on for all
     * others.
     */
    public boolean isNotificationsEnabled() {
        return preferences.getBoolean(context
                .getString(R.string.settings_notifications_key), !SKUFinder.SKU_SET_DEFAULT_DISABLE_NOTIFICATION.contains(SKUFinder.getSKU()));
    }

    public void setNotificationsEnabled(boolean enabled) {
        preferences.edit().putBoolean(context
                .getString(R.string.settings_notifications_key), enabled).commit();
    }

    /**
     * The default comes from a boolean resource, so it can differ between resource configurations.
     */
    public boolean isVibrateEnabled() {
        String vibrateKey = context.getResources().getString(
                R.string.settings_vibrate_key);
        boolean defaultVibrate = context.getResources().getBoolean(
                R.bool.notification_vibration);
        return preferences.getBoolean(vibrateKey, defaultVibrate);
    }

    /**
     * The preference is stored as a string and parsed as an integer. Only 1 selects the current
     * time zone, and a non-numeric stored string throws NumberFormatException to the caller.
     */
    public boolean isTravelingReminderCurrentZone() {
        return Integer
                .valueOf(preferences.getString(
                        context.getResources().getString(
                                R.string.settings_traveling_reminder_key),
                        context.getResources().getString(R.string.traveling_reminder_current_time_zone)))
                .intValue() == 1;
    }

    /**
     * Replaces the sentinel default with an empty string and saves it, so getRingtoneTitle treats
     * the ringtone as silent. Any other stored URI string is returned unchanged.
     */
    public String getRingtone() {
        String settingKey = context
                .getString(R.string.settings_choose_ringtone_key);
        // Reads through a fresh default-preferences lookup, while the write below goes through the
        // cached field.
        String ringtoneUri = PreferenceManager
                .getDefaultSharedPreferences(context).getString(settingKey,
                        "asus_whatsnext_default_sound");
        if (ringtoneUri.equals("asus_whatsnext_default_sound")) {
            ringtoneUri = "";
            preferences.edit().putString(settingKey, ringtoneUri).commit();
        }

        return ringtoneUri;
    }

    /**
     * Runs the services first, then the preference-gated features, and only then requests one
     * update aimed at both the app and a forced notification.
     */
    public void enableAll() {
        enableServices();
        enableFeatures();
        //request update forcing notification
        CardUpdater.requestUpdate(UpdateType.TIME_PASSED, context, Target.APP,
                Target.FORCE_NOTIFICATION);
    }

    /**
     * Runs, in order: analytics state, card fetcher start hooks, reminder registration, VIP count
     * and receivers. disableAll reverses all of these except the VIP count.
     */
    public void enableServices() {
        enableAnalytics();
        CardSource.onStart(context);
        ReminderRegistry.getInstance(context).register();
        VIPInfoWatcher.getWatcher(context).initVIPCount();
        Receivers.enableReceivers(context);
    }

    /**
     * Analytics follows the tool's flag. If the tool's classes are missing or fail static
     * initialization, the linkage error is caught and analytics is turned off, so the caller does
     * not crash.
     */
    public void enableAnalytics() {
        try {
            if (ToolAccess.isAnalyticsEnabled(context)) {
                setAnalyticsService(true);
            } else {
                setAnalyticsService(false);
            }
        } catch (NoClassDefFoundError e) {
            setAnalyticsService(false);
        } catch (ExceptionInInitializerError e) {
            setAnalyticsService(false);
        }
    }

    /**
     * Turns features on only where their preferences allow and never turns anything off.
     */
    public void enableFeatures() {
        if (isLocationTrackingEnabled()) {
            enableLocationTracking();
        }

        if (isShowOnLockScreen()) {
            setLockScreenWhatsNext(true);
        }
    }

    /**
     * Each preference check mirrors enableFeatures, so a feature whose preference is off is left
     * as it is. The analytics shutdown finishes asynchronously, while the other steps complete
     * before this returns; the card fetchers get their destroy hooks last.
     */
    public void disableAll() {
        CardUpdater.stopWidgetUpdate(context);

        if (isLocationTrackingEnabled()) {
            disableLocationTracking();
        }

        if (isNotificationsEnabled()) {
            WhatsNextNotification.rebuildAndDismiss(context);
        }

        if (isShowOnLockScreen()) {
            setLockScreenWhatsNext(false);
        }

        setAnalyticsService(false);
        ReminderRegistry.getInstance(context).unregister();
        Receivers.disableReceivers(context);
        CardSource.onDestroy(context);
    }

    /**
     * Defaults to the all-contacts value, so an unset preference returns false; only the exact
     * VIP-only resource text returns true.
     */
    public boolean isBirthdayVipOnly() {
        return preferences.getString(
                context.getString(R.string.settings_birthday_key),
                context.getString(R.string.birthday_reminder_all_contact))
                .equals(context.getString(R.string.birthday_reminder_vip_only));
    }

    /**
     * Returns null when the stored string matches none of the WeatherSetting resource texts.
     */
    public WeatherSetting getWeatherSetting() {
        return WeatherSetting.fromValue(preferences.getString(
                context.getString(R.string.settings_show_weather_key),
                context.getString(R.string.show_weather_default)),
                context);
    }

    /**
     * Turning on chooses the debug or official id. Turning off runs a new AnalyticsTask on the
     * thread pool, so the OFF state is applied only after that task finishes.
     */
    @SuppressWarnings("deprecation")
    public void setAnalyticsService(boolean isOn) {
        if (isOn) {
            // Uses the debug id when the build type is userdebug or the debug marker file exists,
            // and the official id otherwise.
            final State state = isDebugMode() ? State.ON_WITH_DEBUG_ID
                    : State.ON_WITH_OFFICIAL_ID;
            AnalyticsService.setState(context, state);
            // Maps by constant name, so the app's State enum must have constants with these exact
            // names, or valueOf throws IllegalArgumentException.
            com.teltario.sitd.whatsnext.service.AnalyticsService.setEnabled(
                    com.teltario.sitd.whatsnext.service.AnalyticsService.State.valueOf(state.name()));
            Logger.info(this, "setting google analytics to " + state);
        } else {
            // The explicit thread pool executor lets this task run alongside other AsyncTasks
            // instead of waiting in the default serial queue.
            new AnalyticsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private boolean isDebugMode() {
        File file = new File(debugFilePath);
        // Called every time analytics is turned on, so the file check touches external storage
        // each time.
        boolean state = Build.TYPE.equalsIgnoreCase("userdebug") || file.exists();
        Logger.debug(">> Debug mode=" + state);
        return state;
    }

    /**
     * Resolves an explicit component in the calendar package; it only checks whether the activity
     * exists and launches nothing.
     */
    private boolean isCalendarCardDeckAvailable() {
        Intent intent = new Intent();
        intent.setClassName("com.teltario.calendar",
                "com.teltario.sitd.whatsnext.CardDeckActivity");
        return WhatsNextApp.isIntentAvailable(intent, context);
    }
}
