/*
 * Shows the About screen: a preference list with the app version plus Notice and EULA entries that
 * each open a SettingDialogFragment. The Notice and EULA preferences are held in static fields set
 * by AboutFragment.onCreate so the activity can reach them. Clicking either entry disables both…
 * no: clicking disables that entry and opens its dialog, and onDialogDismissed re-enables both. A
 * colored bar sized to the status bar plus action bar sits behind the action bar, and both its
 * size and the screen orientation are reapplied on every configuration change.
 */
package com.teltario.sitd.whatsnext;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.teltario.sitd.whatsnext.service.AnalyticsService;

public class AboutActivity extends Activity implements
        SettingDialogFragment.DialogEventListener {

    AboutFragment mAboutFragment;

    /**
     * Static so the fragment can assign them and the activity's dialog callback can re-enable
     * them; they keep pointing at the last fragment's preferences.
     */
    static private Preference noticePreference;
    static private Preference eulaPreference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Orientation comes from an integer resource, so it can differ per configuration.
        setRequestedOrientation(getResources().getInteger(
                R.integer.config_defaultNotitication));
        getActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.about_activity);
        updateColorfulTextView();

        setTitle(R.string.about_title);

        mAboutFragment = new AboutFragment();
        getFragmentManager().beginTransaction()
                .replace(R.id.whatsnext_about_container, mAboutFragment)
                .commit();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Resources can change with the new configuration, so orientation and bar size are read
        // again.
        setRequestedOrientation(getResources().getInteger(
                R.integer.config_defaultNotitication));
        updateColorfulTextView();
    }

    private void updateColorfulTextView() {
        // colorful status bar
        TextView textViewColorful = (TextView)findViewById(R.id.colorful_textview);
        // Visibility follows a boolean resource; when hidden the view is GONE and takes no space,
        // though its height and color are still set.
        textViewColorful.setVisibility(getResources().getBoolean(
                R.bool.config_showActionBar) ? View.VISIBLE : View.GONE);
        int statusH = ColorfulActionBarUtility.getStatusBarHeight(this);
        int actionbarH = ColorfulActionBarUtility.getActionBarHeight(this);
        // The bar covers both the status bar and the action bar, for example 24 plus 56 gives 80
        // pixels.
        textViewColorful.setHeight(statusH + actionbarH);
        textViewColorful.setBackgroundColor(getResources().getColor(R.color.your_app_color));
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button simply closes this screen, and the item is still passed to the
                // superclass.
                finish();
                break;
            default:
                break;
        }
        return super.onMenuItemSelected(featureId, item);
    }
    @Override
    public void onConfirmDisableLocation() {
        // do Nothing
    }
    @Override
    public void onConfirmDisableAll() {
        // do Nothing
    }
    /**
     * Called when a Notice or EULA dialog closes; it re-enables both entries that the click
     * handlers disabled.
     */
    @Override
    public void onDialogDismissed() {
        if (eulaPreference != null) {
            noticePreference.setEnabled(true);
            eulaPreference.setEnabled(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Records the About screen view each time the activity starts, including returns from
        // other screens.
        AnalyticsService.addScreenPage(this, AnalyticsService.ScreenPage.ABOUT_SCREEN);
    }


    public static class AboutFragment extends PreferenceFragment {
        Preference mVersionPref;

        @Override
        public void setPreferenceScreen(PreferenceScreen preferenceScreen) {
            super.setPreferenceScreen(preferenceScreen);
        }

        @Override
        public void addPreferencesFromResource(int preferencesResId) {
            super.addPreferencesFromResource(preferencesResId);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.about_settings);

            try {
                PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(
                        getActivity().getPackageName(), 0);
                // The version summary shows the package's versionName; if the package lookup fails
                // only the stack trace is printed and the summary stays unchanged.
                mVersionPref = findPreference(getResources().getString(R.string.key_version));
                mVersionPref.setSummary(pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            noticePreference = findPreference(getString(R.string.key_notice));
            noticePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Disabled until the dialog is dismissed, so repeated taps cannot open a
                    // second dialog.
                    noticePreference.setEnabled(false);
                    // The dialog is tagged with the enum name, here "NOTICE".
                    SettingDialogFragment.newDialog(SettingDialogFragment.DIALOG_TYPE.NOTICE).show(
                            getFragmentManager(),
                            SettingDialogFragment.DIALOG_TYPE.NOTICE.name());
                    // Returning false reports the click as not handled by this listener.
                    return false;
                }
            });

            eulaPreference = findPreference(getString(R.string.key_eula));
            eulaPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Same guard as Notice: disabled until onDialogDismissed runs.
                    eulaPreference.setEnabled(false);
                    SettingDialogFragment.newDialog(SettingDialogFragment.DIALOG_TYPE.EULA).show(
                            getFragmentManager(),
                            SettingDialogFragment.DIALOG_TYPE.EULA.name());
                    return false;
                }
            });
        }
    }
}
