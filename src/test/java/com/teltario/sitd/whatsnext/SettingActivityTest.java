/*
 * Checks the settings screen end to end: each tap or list choice must land in the store the rest
 * of the app reads. The enable switch must wipe the app's state after confirmation and restore it
 * without one. Helpers open the activity, find its preference fragment in the settings container,
 * tap a row, pick a list entry or press a dialog's OK. Each helper idles the main looper so
 * handlers and dialogs have run before the test reads results, and the broadcast actions sent show
 * which rebuilds were asked for.
 */
package com.teltario.sitd.whatsnext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.RingtonePreference;
import android.provider.Settings;

import com.teltario.pkgservice.PkgApplication;
import com.teltario.sitd.whatsnext.contentprovider.WhatsNextContentProvider;
import com.teltario.sitd.whatsnext.core.PreferencesManager;
import com.teltario.sitd.whatsnext.core.VIPGroupMemberChangeReceiver;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private SettingActivity open() {
        return Robolectric.buildActivity(SettingActivity.class, new Intent(app, SettingActivity.class)).setup().get();
    }

    private static PreferenceFragment prefs(SettingActivity activity) {
        // The preferences live in a fragment placed in the settings container, not in the activity
        // itself.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settings_container);
    }

    /** Taps the preference of this key, as a tap on its row does. */
    private static Preference tap(SettingActivity activity, int key) {
        PreferenceFragment fragment = prefs(activity);
        Preference preference = fragment.findPreference(activity.getString(key));
        // performClick with the preference screen is the path a row tap takes, so click listeners
        // and dialog-opening preferences both react.
        preference.performClick(fragment.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
        return preference;
    }

    /** Taps a list preference and picks the entry at this index in its dialog. */
    private static void choose(SettingActivity activity, int key, int index) {
        tap(activity, key);
        // The latest dialog is the list the tap just opened, and clicking an item by index selects
        // that entry, e.g. index 1 of the traveling list gives the every-time-zone choice.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<String>();
        // Reads every broadcast sent so far in the test, so checks also see earlier steps'
        // broadcasts unless the list has been cleared.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void eachSettingIsStoredWhereTheAppReadsIt() {
        SettingActivity activity = open();
        WhatsNextSettings settings = new WhatsNextSettings(app);

        // Each switch starts on, so one tap turns it off. The lockscreen value is written to a
        // system setting, and reading it with a default of 1 gives 0 only if the tap wrote it.
        tap(activity, R.string.settings_lockscreen_key);
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), "asus_lockscreen_whatsnext", 1));
        assertFalse(settings.isShowOnLockScreen());

        tap(activity, R.string.settings_notifications_key);
        assertFalse(PreferencesManager.getNotificationEnable(app));
        assertFalse(settings.isNotificationsEnabled());

        tap(activity, R.string.settings_vibrate_key);
        assertFalse(PreferencesManager.getNotificationVibrate(app));
        assertFalse(settings.isVibrateEnabled());

        RingtonePreference ringtone = (RingtonePreference) tap(activity, R.string.settings_ringtone_key);
        // The ringtone row starts the system picker for a result, and the test answers it the way
        // the picker would.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri sound = Uri.parse("content://media/internal/audio/media/12");
        shadowOf(activity).receiveResult(picker, android.app.Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
        assertEquals(sound.toString(), PreferencesManager.getNotificationSound(app));
        assertEquals(sound.toString(), settings.getRingtone());

        // Location tracking goes off only after its confirmation.
        tap(activity, R.string.settings_location_key);
        // The tap alone only opens the confirmation, so tracking is still on before OK.
        assertTrue(settings.isLocationTrackingEnabled());
        confirm();
        assertFalse(PkgApplication.isLocationEnable(app));
        assertFalse(settings.isLocationTrackingEnabled());

        // Index 1 of the traveling-reminder list sets the all-time-zones flag and updates the
        // row's summary to match.
        choose(activity, R.string.settings_traveling_remind_me_when, 1);
        assertTrue(PreferencesManager.isTravelingRemindAllTimeZone(app));
        assertEquals("In every time zone", prefs(activity).findPreference(
                activity.getString(R.string.settings_traveling_remind_me_when)).getSummary());

        // Index 0 sets VIP-only birthdays and is expected to enable the receiver for VIP group
        // changes.
        choose(activity, R.string.settings_birthday_remind_me_when, 0);
        assertTrue(settings.isBirthdayVipOnly());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, VIPGroupMemberChangeReceiver.class)));

        // Index 2 of the weather list maps to NEVER.
        choose(activity, R.string.settings_show_weather, 2);
        assertEquals(WhatsNextSettings.WeatherSetting.NEVER, settings.getWeatherSetting());

        // The list choices above are expected to have sent these two rebuild requests.
        assertTrue(broadcasts().contains("com.teltario.whatsnext.rebuild_celebration"));
        assertTrue(broadcasts().contains("com.teltario.whatsnext.rebuild_weather"));

        // The about row opens AboutActivity instead of a dialog.
        tap(activity, R.string.settings_about_key);
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Counts the rows of one table of the app's content provider through the resolver, closing the
     * cursor before returning.
     */
    private int rows(String table) {
        Cursor c = app.getContentResolver().query(Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI, table), null, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    @Test
    public void theEnableSwitchTurnsTheWholeAppOffAfterConfirmationAndOnAgain() {
        // One row goes into each of three provider tables so the wipe below has rows to remove.
        for (String table : new String[] {"juice", "coffee", "wine"}) {
            ContentValues v = new ContentValues();
            v.put("TYPE", 1);
            v.put("TIME", System.currentTimeMillis());
            app.getContentResolver().insert(Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI, table), v);
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A posted notification and a stored assent give the switch more state to clear.
        notifications.notify(1220, new Notification.Builder(app).setSmallIcon(android.R.drawable.ic_dialog_info).build());
        PreferencesManager.saveDeclarationAssent(app, true);

        SettingActivity activity = open();
        // Tapping the switch only opens the confirmation, so the app stays enabled until OK is
        // pressed.
        tap(activity, R.string.settings_enable_key);
        assertTrue(PkgApplication.isEnable(app));
        confirm();

        // After OK the app is off, assent is cleared, all three tables are empty, no notification
        // remains and the screen closes.
        assertFalse(PkgApplication.isEnable(app));
        assertFalse(PreferencesManager.getDeclarationAssent(app));
        assertEquals(0, rows("juice") + rows("coffee") + rows("wine"));
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(activity.isFinishing());

        // Opened again while off: turning the switch on needs no confirmation and opens the deck.
        shadowOf(app).clearBroadcastIntents();
        // When the screen is reopened while the app is off, dependent rows such as vibrate are
        // disabled.
        activity = open();
        assertFalse(prefs(activity).findPreference(activity.getString(R.string.settings_vibrate_key)).isEnabled());
        // Turning the app on takes one tap with no dialog, and it restores enable and assent, asks
        // for a rebuild and opens the deck.
        tap(activity, R.string.settings_enable_key);
        assertTrue(PkgApplication.isEnable(app));
        assertTrue(PreferencesManager.getDeclarationAssent(app));
        assertTrue(broadcasts().contains("com.teltario.whatsnext.rebuild_celebration"));
        assertEquals(CardDeckActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
