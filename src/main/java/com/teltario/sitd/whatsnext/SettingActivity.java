/*
 * Builds and runs the app's settings screen: the activity hosts a preference fragment that loads
 * the preference layout, fills the static preference fields, sets their summaries and checked
 * states from stored values, and attaches change listeners. The activity and the fragment share
 * these static fields, so the fragment's onCreate must run before the activity uses them in
 * onResume or in the dialog callbacks. Turning location tracking or the whole service off goes
 * through a confirmation dialog, which calls back into onConfirmDisableLocation or
 * onConfirmDisableAll. While the screen is resumed, a shared-preference listener rebuilds content
 * and records analytics for each changed key.
 */
package com.teltario.sitd.whatsnext;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.preference.SwitchPreference;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.teltario.pkgservice.PkgApplication;
import com.teltario.sitd.pkgevent.RenderingStrategy;
import com.teltario.sitd.tool.LocationAccessUtils;
import com.teltario.sitd.tool.UtilityTools;
import com.teltario.sitd.whatsnext.SettingDialogFragment.DIALOG_TYPE;
import com.teltario.sitd.whatsnext.SettingDialogFragment.DialogEventListener;
import com.teltario.sitd.whatsnext.contentprovider.WhatsNextContentProvider;
import com.teltario.sitd.whatsnext.core.PreferencesManager;
import com.teltario.sitd.whatsnext.service.AnalyticsService;
import com.teltario.sitd.whatsnext.view.DisabledAppearanceCheckboxPreference;

/**
 * Acts as the dialog listener, so the confirmation dialogs shown by PrefsFragment perform their
 * disable actions here. It also receives shared-preference changes while resumed.
 */
public class SettingActivity extends Activity
    implements OnSharedPreferenceChangeListener, DialogEventListener {

    public static final Uri ENTRY = Uri
            .parse("content://com.teltario.pkgservice.locationprovider/single-entry");

    /**
     * These static fields hold the preferences found by PrefsFragment.onCreate. They stay null
     * until that method runs, and a later fragment creation overwrites them with the new
     * instances.
     */
    static Preference aboutPreference;
    static RingtonePreference ringtonePreference;
    static CheckBoxPreference switchVibrate;
    static CheckBoxPreference switchNotification;
    static DisabledAppearanceCheckboxPreference switchLocation;
    static SwitchPreference switchLockScreen;
    static ListPreference travelingPreference;

    static ListPreference birthdayPreference;
    static ListPreference showWeatherPreference;
    static CustomSwitchPreference switchEnable;

    /**
     * Sets the orientation and colored header before inserting the fragment. The fragment fills
     * the static fields only when the transaction runs, not during this method.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Takes the orientation from an integer resource, so each resource configuration can
        // choose its own value.
        setRequestedOrientation(getResources().getInteger(R.integer.screen_orientation));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.setting_activity);
        updateColorfulTextView();
        setTitle(R.string.settings);

        // replace rather than add, so a second commit after recreation leaves one PrefsFragment in
        // the container.
        getFragmentManager().beginTransaction()
                .replace(R.id.settings_container, new PrefsFragment()).commit();
    }

    /**
     * Relies on PrefsFragment having already assigned switchLockScreen and switchLocation. Both
     * are dereferenced here without a null check.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so onSharedPreferenceChanged only fires
        // while the screen is in front.
        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this);

        // Reads the system setting with a default of 1, so a missing entry shows the switch as on.
        // Any failure, such as a refused read, disables the switch rather than showing a guessed
        // state.
        try {
            boolean lockScreenEnabled =
                    Settings.System.getInt(this.getContentResolver(),
                            "asus_lockscreen_whatsnext", 1) == 1;
            switchLockScreen.setChecked(lockScreenEnabled);
        } catch (Exception e) {
            switchLockScreen.setEnabled(false);
        }

        // Refreshes the greyed look of the location checkbox each time the screen returns, because
        // location access can change in the system settings while this screen is away.
        switchLocation.setEnabledAppearance(LocationAccessUtils.isLocationAccessEnabled(this));
    }

    /**
     * The orientation resource and header sizes can differ per configuration, so both are
     * re-applied when the configuration changes without recreating the activity.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setRequestedOrientation(getResources().getInteger(R.integer.screen_orientation));
        updateColorfulTextView();
    }

    /**
     * Sizes a colored view behind the status bar and action bar. It is shown only when the boolean
     * resource enables a custom background. For example, a 24 px status bar plus a 56 px action
     * bar gives an 80 px tall view.
     */
    private void updateColorfulTextView() {
        TextView textViewColorful =
                (TextView)findViewById(R.id.status_bar_colorful_view);
        textViewColorful.setVisibility(getResources().getBoolean(R.bool.is_custom_background_color) ?
                View.VISIBLE : View.GONE);
        int statusH = ColorfulActionBarUtility.getStatusBarHeight(this);
        int actionbarH = ColorfulActionBarUtility.getActionBarHeight(this);
        textViewColorful.setHeight(statusH + actionbarH);
        textViewColorful.setBackgroundColor
                (getResources().getColor(R.color.primary_dark_color));
    }


    /**
     * The home (up) button finishes this activity. The call still falls through to the superclass
     * for every item.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                break;
            }
        }
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Called once the user confirms in the disable-location dialog. The switch listener returned
     * false, so the checkbox stayed checked until this line unchecks it after the saved flag is
     * cleared.
     */
    @Override
    public void onConfirmDisableLocation() {
        if (updatePkgEnableLocation(this, false)) {
            switchLocation.setChecked(false);
        } else {
            Log.d("Settings", "WhatsNext Settings " +
                    "switchLocation.setChecked(false) failed.");
        }
    }

    /**
     * Called once the user confirms disabling the whole service. It saves the flag, disables the
     * dependent controls, deletes stored data, removes the notification, writes the lock-screen
     * setting off, clears the declaration assent, and closes every activity in the task affinity.
     */
    @Override
    public void onConfirmDisableAll() {
        if (updatePkgEnableAll(this, false)) {
            switchEnable.setChecked(false);
            switchVibrate.setEnabled(false);
            switchNotification.setEnabled(false);
            switchLockScreen.setEnabled(false);
            switchLocation.setEnabled(false);
            travelingPreference.setEnabled(false);

            // Runs before the notification is cancelled, so the deleted data and the cleared
            // notification agree.
            clearWhatsNextData(this);
            UtilityTools.cancelNotification(this);
            // Passes 0 to setTransCover, the same value the notification switch uses when
            // notifications are turned off.
            UtilityTools.setTransCover(this, 0);

            // A failed write to the system setting is only logged. The switch is still unchecked
            // afterwards, so the screen shows off either way.
            try {
                Settings.System.putInt(this.getContentResolver(),
                        "asus_lockscreen_whatsnext", 0);
            } catch (Exception e) {
                Log.d("Settings", "WhatsNext Settings " +
                        "asus_lockscreen_whatsnext write failed.");
            }
            switchLockScreen.setChecked(false);

            // With the assent cleared and finishAffinity called, the next launch starts without
            // the earlier agreement recorded.
            PreferencesManager.saveDeclarationAssent(this, false);
            this.finishAffinity();
        }
        else {
            Log.d("Settings", "WhatsNext Settings " +
                    "switchEnable.setChecked(false) failed.");
        }
    }

    /**
     * Saves the location flag through PkgApplication and reports true. Callers take true to mean
     * the checkbox may change.
     */
    private static boolean updatePkgEnableLocation(Context context, boolean enableNewApi) {
        PkgApplication.saveLocationEnable(context, enableNewApi);
        return true;
    }

    /**
     * Public so other classes can switch the whole service. It saves the flag and reports true,
     * and the callers here only update the UI when it does.
     */
    public static boolean updatePkgEnableAll(Context context, boolean mEnable) {
        PkgApplication.saveEnable(context, mEnable);
        return true;
    }

    /**
     * Deletes every row under three sub-paths of the content provider and resets the stored last
     * weather update time to 0, so the next weather fetch is not skipped as recent.
     */
    private void clearWhatsNextData(Context context) {
        Uri juiceUri = Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI, "juice");
        Uri coffeeUri = Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI, "coffee");
        Uri wineUri = Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI, "wine");
        int deleteJuiceCount = context.getContentResolver().delete(juiceUri, null, null);
        int deleteCoffeeCount = context.getContentResolver().delete(coffeeUri, null, null);
        int deleteWineCount = context.getContentResolver().delete(wineUri, null, null);
        // Zero marks the weather data as never updated.
        PreferencesManager.setLogPref(context, "lastWeatherUpdateTime", 0L);
        Logger.d("clear WhatsNext data, magic number is:" +
                        deleteJuiceCount + "-" + deleteCoffeeCount + "-" + deleteWineCount);

        // One notification on the first path is sent after all three deletes, so observers of that
        // URI reload once.
        context.getContentResolver().notifyChange(juiceUri, null);
    }

    /**
     * Returns a display name for a stored ringtone URI string. The empty string means silent and
     * maps to the platform's own silent label. Any exception, including a null argument, yields
     * "".
     */
    public static String getRingToneName(Context context, String strRingtonePreference) {
        String ringtoneName = "";

        try {
            // The platform's ringtone_silent string is looked up by name. getIdentifier returns 0
            // when it is not found, and then the result stays "".
            if (strRingtonePreference.equals("")) {
                int resid = Resources.getSystem().getIdentifier(
                        "ringtone_silent", "string", "android");
                if (resid != 0) {
                	ringtoneName = context.getString(resid);
                }
            } else {
            	Uri ringtone = Uri.parse(strRingtonePreference);
                ringtoneName = null;
                // Asks the content provider for the media title column only. The first row's value
                // becomes the name.
                Cursor cursor = context.getContentResolver().query(
                		ringtone, new String[] {
                            MediaStore.Audio.Media.TITLE
                        }, null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            ringtoneName = cursor.getString(0);
                        }
                    } finally {
                        cursor.close();
                    }
                }
                // A null cursor, an empty result or a null title all leave ringtoneName null. The
                // recursion passes "", which takes the other branch, so it goes at most one level
                // deep.
                if (ringtoneName == null) {
                	// No title found: fall back to the silent ringtone name.
                	ringtoneName = getRingToneName(context, "");
                }
            }
        } catch (Exception e) {
        	// Covers a malformed URI, a provider without access, or a null preference string. The
        	// summary then shows empty text instead of the screen failing.
        	ringtoneName = "";
        }

        return ringtoneName;
    }

    /**
     * Called when a settings dialog closes. It re-enables the master switch, which
     * onPreferenceTreeClick disabled when it was tapped, so the switch cannot be tapped again
     * while its dialog is open.
     */
    @Override
    public void onDialogDismissed() {
        aboutPreference.setEnabled(true);
        switchEnable.setEnabled(true);
    }

    @Override
    protected void onPause() {
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    /**
     * Matches the changed key against each settings key resource. The reminder and weather keys
     * also rebuild content or the rendering strategy, and the rest only report an analytics event.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A changed birthday reminder choice broadcasts a celebration rebuild before updating the
        // strategy, so receivers work from the new setting.
        if(getString(R.string.settings_birthday_remind_me_when).equals(key)){
            sendBroadcast(new Intent("com.teltario.whatsnext.rebuild_celebration"));
            RenderingStrategy.updateStrategy(this);
            AnalyticsService.markSettingOptionChanged(this, AnalyticsService.SettingAction.Celebration_Reminder);
        } else if (getString(R.string.settings_traveling_remind_me_when).equals(key)) {
            RenderingStrategy.updateStrategy(this);
            // Recreates the notification from the stack after the strategy update, so a changed
            // travel reminder mode shows at once.
            UtilityTools.createWhatsNextNoficitaionFromStack(this, false);
            AnalyticsService.markSettingOptionChanged(this, AnalyticsService.SettingAction.Traveling_Reminder);
        } else if (getString(R.string.settings_show_weather).equals(key)) {
            sendBroadcast(new Intent("com.teltario.whatsnext.rebuild_weather"));
            RenderingStrategy.updateStrategy(this);
            AnalyticsService.markSettingOptionChanged(this, AnalyticsService.SettingAction.Weather);
        } else if (getString(R.string.settings_enable_key).equals(key)){
            AnalyticsService.markSettingOptionChanged(this, AnalyticsService.SettingAction.App_Service);
        } else if (getString(R.string.settings_lockscreen_key).equals(key)){
            AnalyticsService.markSettingOptionChanged(this, AnalyticsService.SettingAction.LockScreen_Widget);
        } else if (getString(R.string.settings_notifications_key).equals(key)){
            AnalyticsService.markSettingOptionChanged(this, AnalyticsService.SettingAction.Notifications);
        } else if (getString(R.string.settings_vibrate_key).equals(key)){
            AnalyticsService.markSettingOptionChanged(this, AnalyticsService.SettingAction.Vibrate);
        } else if (getString(R.string.settings_location_key).equals(key)){
            AnalyticsService.markSettingOptionChanged(this, AnalyticsService.SettingAction.Location_Reminder);
        }
    }

    /**
     * Records the settings screen page each time the activity becomes visible, including on return
     * from AboutActivity.
     */
    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsService.addScreenPage(this, AnalyticsService.ScreenPage.SETTINGS_SCREEN);
    }

    /**
     * Static nested fragment, so it can be created again after a configuration change. It reaches
     * the activity's state only through the static fields and getActivity().
     */
    public static class PrefsFragment extends PreferenceFragment {
        @SuppressWarnings("deprecation")
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The XML must define every key looked up below. Each result is cast and used without
            // a null check.
            addPreferencesFromResource(R.xml.preferences);

            final PreferenceScreen preferenceScreen = getPreferenceScreen();

            aboutPreference =
                    (Preference) preferenceScreen.findPreference(
                            getString(R.string.settings_about_key));

            birthdayPreference =
                    (ListPreference) findPreference(
                            getString(R.string.settings_birthday_remind_me_when));

            // Stored list values are strings holding an index into the entries array. For example,
            // "2" shows getEntries()[2] as the summary.
            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getActivity());
            int values;
            // Falls back to the default string resource when nothing is stored. A stored value
            // that is not a number would throw here.
            values = Integer.parseInt(SP.getString(getString
                            (R.string.settings_birthday_remind_me_when),
                            getString(R.string.setting_birthday_remind_me_when_default))
            );

            birthdayPreference.setSummary(birthdayPreference.getEntries()[values]);

            // The click listener only adjusts the dialog window and returns false, so the normal
            // ListPreference click handling still opens the dialog.
            birthdayPreference
                    .setOnPreferenceClickListener(new OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            try {
                                // getDialog() is still null on the first click, because the dialog
                                // is created later in the same click handling. The flag therefore
                                // only clears on a dialog that already exists from an earlier
                                // click.
                                if (birthdayPreference.getDialog() != null) {
                                    // Clear FLAG_NEEDS_MENU_KEY, looked up by reflection.
                                    birthdayPreference.getDialog().getWindow()
                                            .clearFlags(
                                                    WindowManager.LayoutParams.class
                                                            .getField("FLAG_NEEDS_MENU_KEY")
                                                            .getInt(null));
                                }
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            } catch (NoSuchFieldException e) {
                                e.printStackTrace();
                            }
                            return false;
                        }
                    });

            // Updates the summary from the chosen index and turns the VIP group-member update
            // receiver on only when the chosen value equals the only-VIP value string. Returning
            // true lets the value be stored.
            birthdayPreference
                    .setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(final Preference preference,
                                Object newValue) {
                            preference
                                    .setSummary(((ListPreference) preference)
                                            .getEntries()[Integer.valueOf((String) newValue)]);
                            WhatsNextApp mApp = (WhatsNextApp) getActivity()
                                    .getApplicationContext();
                            // equals on the resource string, so any other value, such as the
                            // default, turns the receiver off.
                            mApp.toggleVIPGroupMemberUpdateReceiver(getString(R.string.settings_birthday_only_vip_value).equals
                                (newValue));
                            return true;
                        }
                    });

            showWeatherPreference =
                    (ListPreference) findPreference(
                            getString(R.string.settings_show_weather));

            // Same index scheme as the birthday list: the stored string, or the default resource,
            // is parsed and used as the entries index for the summary.
            int showWeatherValue = Integer.parseInt(SP.getString(getString
                            (R.string.settings_show_weather),
                            getString(R.string.setting_show_weather_default)));

            showWeatherPreference.setSummary(showWeatherPreference.getEntries()
                    [showWeatherValue]);

            // Same dialog-window adjustment as for the birthday list, with the same return of
            // false so the dialog still opens.
            showWeatherPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        if (showWeatherPreference.getDialog() != null) {
                            // Clear FLAG_NEEDS_MENU_KEY, looked up by reflection.
                            showWeatherPreference.getDialog().getWindow()
                                    .clearFlags(
                                            WindowManager.LayoutParams.class
                                                    .getField("FLAG_NEEDS_MENU_KEY")
                                                    .getInt(null));
                        }
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (NoSuchFieldException e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            });

            // Keeps the summary in step with the chosen entry. The rebuild broadcast for weather
            // happens in the activity's shared-preference listener once the value is stored.
            showWeatherPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, Object newValue) {
                    preference.setSummary(((ListPreference) preference).
                            getEntries()[Integer.valueOf((String) newValue)]);
                    return true;
                }
            });

            // The summary shows a name from getRingToneName. An exception while reading the stored
            // sound is ignored, leaving the summary from the XML.
            ringtonePreference = (RingtonePreference) preferenceScreen
                    .findPreference(getString(R.string.settings_ringtone_key));
            try {
                final String strRingtonePreference = PreferencesManager
                        .getNotificationSound(getActivity());
                ringtonePreference.setSummary(
                        getRingToneName(getActivity(), strRingtonePreference));
            } catch (Exception e) {
            }
            // Shows the name for the new URI string and records the change. Returning true lets
            // the preference store the value even if the name lookup or the analytics call throws.
            ringtonePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    try {
                        ringtonePreference.setSummary(getRingToneName(getActivity(), (String) newValue));
                        AnalyticsService.markSettingOptionChanged(getActivity(),
                                AnalyticsService.SettingAction.Ringtone);
                    } catch (Exception e) {
                    }
                    return true;
                }
            });

            // The summary index here comes from a boolean instead of the stored string: 1 when
            // reminders apply to all time zones, otherwise 0.
            travelingPreference = (ListPreference) preferenceScreen
                    .findPreference(getString(R.string.settings_traveling_remind_me_when));

            int travelingIndex;
            if (PreferencesManager.isTravelingRemindAllTimeZone(getActivity())) {
                travelingIndex = 1;
            } else {
                travelingIndex = 0;
            }
            // Assumes the entries array has at least two items, with the all-time-zone choice at
            // index 1.
            travelingPreference.setSummary(travelingPreference.getEntries()[travelingIndex]);
            travelingPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        if (travelingPreference.getDialog() != null) {
                            // Clear FLAG_NEEDS_MENU_KEY, looked up by reflection.
                            travelingPreference.getDialog().getWindow()
                                    .clearFlags(
                                            WindowManager.LayoutParams.class
                                                    .getField("FLAG_NEEDS_MENU_KEY")
                                                    .getInt(null));
                        }
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (NoSuchFieldException e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            });

            // Parses the new string value as the entries index for the summary. The strategy and
            // notification refresh happen in the activity's shared-preference listener.
            travelingPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, Object newValue) {
                    preference.setSummary(((ListPreference) preference).getEntries()
                            [Integer.valueOf((String) newValue)]);
                    return true;
                }
            });

            switchVibrate =
                    (CheckBoxPreference) preferenceScreen
                            .findPreference(getString(R.string.settings_vibrate_key));
            // The checked state comes from PreferencesManager and not only from the preference's
            // own stored value.
            switchVibrate.setChecked(PreferencesManager.getNotificationVibrate(getActivity()));

            switchNotification =
                    (CheckBoxPreference) preferenceScreen
                            .findPreference(getString(R.string.settings_notifications_key));
            switchNotification.setChecked(PreferencesManager.getNotificationEnable(getActivity()));
            // Turning notifications off cancels the shown one and resets the cover to 0. Turning
            // them on rebuilds the notification from the stack, and sets the cover to 1 only when
            // there is content, so an empty notification never sets it.
            switchNotification.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, Object newValue) {
                    final boolean enableNotification = ((boolean) (Boolean) newValue);
                    Log.d("Settings",
                            "WhatsNext Settings " +
                                    "settings_notifications_key newValue=" +
                                    enableNotification);
                    if (!enableNotification) {
                        UtilityTools.cancelNotification(getActivity());
                        UtilityTools.setTransCover(getActivity(), 0);
                    } else {
                        // The rebuild only runs when saving the enabled flag reports success, so
                        // it reads the new state.
                        if (PreferencesManager.setNotificationEnable(getActivity(), true)) {
                            UtilityTools.createWhatsNextNoficitaionFromStack(getActivity(), false);
                            if (UtilityTools.hasNotificationContent(getActivity()))
                                UtilityTools.setTransCover(getActivity(), 1);
                        }
                    }
                    return true;
                }
            });

            switchLocation =
                    (DisabledAppearanceCheckboxPreference) preferenceScreen
                            .findPreference(getString(R.string.settings_location_key));
            // Enabling needs location access. Without it, the access dialog opens and false keeps
            // the box unchecked. Disabling always asks for confirmation and returns false, and
            // onConfirmDisableLocation unchecks the box later.
            switchLocation.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean enableLocationTracking = (boolean) (Boolean) newValue;
                    if (enableLocationTracking) {
                        if (!LocationAccessUtils.isLocationAccessEnabled(getActivity())) {
                            SettingDialogFragment
                                    .newDialog(DIALOG_TYPE.LOCATION_ACCESS)
                                    .show(getFragmentManager(),
                                            DIALOG_TYPE.LOCATION_ACCESS.name());
                            return false;
                        } else {
                            // With access granted, the saved flag must be updated before true lets
                            // the checkbox change.
                            if (!updatePkgEnableLocation(getActivity(), true)) {
                                return false;
                            }
                        }
                    } else {
                        SettingDialogFragment
                                .newDialog(DIALOG_TYPE.CONFIRM_DISABLE_LOCATION_TRACKING)
                                .show(getFragmentManager(),
                                        DIALOG_TYPE.CONFIRM_DISABLE_LOCATION_TRACKING.name());
                        return false;

                    }
                    return true;
                }
            });
            // The checkbox is drawn greyed when location access is off. A click on it in that
            // state opens the same access dialog used when enabling.
            switchLocation.setEnabledAppearance(LocationAccessUtils.isLocationAccessEnabled(getActivity()));
            switchLocation.setOnClickOnDisabledStateListener(new DisabledAppearanceCheckboxPreference.OnDisabledCheckBoxClickListener() {
                @Override
                public void onDisabledCheckBoxClicked() {
                    SettingDialogFragment
                            .newDialog(DIALOG_TYPE.LOCATION_ACCESS)
                            .show(getFragmentManager(),
                                    DIALOG_TYPE.LOCATION_ACCESS.name());
                }
            });

            // The initial checked state comes from PkgApplication, the same store that
            // updatePkgEnableLocation writes.
            boolean enableLocation = PkgApplication.isLocationEnable(getActivity());
            switchLocation.setChecked(enableLocation);

            switchLockScreen =
                    (SwitchPreference) preferenceScreen
                            .findPreference(getString(R.string.settings_lockscreen_key));
            // Writes 1 or 0 to the system setting and returns the write result, so the switch only
            // changes when the write succeeds. A thrown exception disables the switch as onResume
            // does.
            switchLockScreen.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean isChecked = (boolean) (Boolean) newValue;
                    try {
                        return Settings.System.putInt(getActivity().getContentResolver(),
                                "asus_lockscreen_whatsnext", isChecked ? 1 : 0);
                    } catch (Exception e) {
                        switchLockScreen.setEnabled(false);
                        return false;
                    }
                }
            });

            // Master switch. Enabling saves the flag and assent, re-enables the other controls,
            // broadcasts a celebration rebuild, opens CardDeckActivity and finishes this screen.
            // Disabling only opens the confirmation dialog and returns false, leaving the change
            // to onConfirmDisableAll.
            switchEnable =
                    (CustomSwitchPreference) preferenceScreen
                            .findPreference(
                                    getString(R.string.settings_enable_key));
            switchEnable.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean rst = true;
                    boolean enable = (boolean) (Boolean) newValue;
                    if (enable) {
                        if (updatePkgEnableAll(getActivity(),true)){
                            PreferencesManager.saveDeclarationAssent(getActivity(), true);
                            ringtonePreference.setEnabled(true);
                            switchVibrate.setEnabled(true);
                            switchNotification.setEnabled(true);
                            switchLockScreen.setEnabled(true);
                            switchLocation.setEnabled(true);
                            travelingPreference.setEnabled(true);
                            birthdayPreference.setEnabled(true);
                            showWeatherPreference.setEnabled(true);

                            Intent intent = new Intent(getActivity(), CardDeckActivity.class);
                            getActivity().sendBroadcast(
                                    new Intent("com.teltario.whatsnext.rebuild_celebration"));
                            getActivity().startActivity(intent);
                            // Finishing here means the re-enabled controls are not seen again on
                            // this instance. The next settings visit reads the new state from
                            // PkgApplication.
                            getActivity().finish();
                        }
                        else {
                            rst = false;
                        }
                    } else {
                        // The dialog tag is the enum name, the same pattern as the other dialogs.
                        SettingDialogFragment
                                .newDialog(DIALOG_TYPE.CONFIRM_DISABLE_ALL)
                                .show(getFragmentManager(),
                                        DIALOG_TYPE.CONFIRM_DISABLE_ALL.name());
                        rst = false;
                    }
                    return rst;
                }
            });

            // Hide vibration if not supported
            final Vibrator vibrator =
                    (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

            // The category key is a literal string and must match the XML. switchVibrate keeps its
            // reference after removal, so the later setEnabled calls on it still work.
            if (vibrator == null || !vibrator.hasVibrator()) {
                PreferenceCategory alertGroup =
                        (PreferenceCategory) preferenceScreen
                                .findPreference("preferences_alerts_category");
                alertGroup.removePreference(switchVibrate);
            }

            // Runs after all listeners are attached. setChecked does not call the change listener,
            // so this does not start the disable dialog, and with the service off the dependent
            // controls start disabled.
            boolean enableAll = PkgApplication.isEnable(getActivity());
            switchEnable.setChecked(enableAll);
            if (!enableAll) {
                switchVibrate.setEnabled(false);
                switchNotification.setEnabled(false);
                switchLockScreen.setEnabled(false);
                switchLocation.setEnabled(false);
                ringtonePreference.setEnabled(false);
                travelingPreference.setEnabled(false);
                birthdayPreference.setEnabled(false);
                showWeatherPreference.setEnabled(false);
            }
        }

        /**
         * A tap on the master switch disables it until onDialogDismissed re-enables it. A tap on
         * About opens AboutActivity, records the event and returns true to mark it handled.
         */
        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
                Preference preference) {
            final String key = preference.getKey();
            if (getResources().getString(R.string.settings_enable_key).equals(key)) {
                switchEnable.setEnabled(false);
                return super.onPreferenceTreeClick(preferenceScreen, preference);
            } else if (getResources().getString(R.string.settings_about_key).equals(key)) {
                startActivity(new Intent(getActivity(), AboutActivity.class));

                AnalyticsService.markSettingOptionChanged(getActivity(),
                        AnalyticsService.SettingAction.About);

                return true;
            }
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }
    }
}
