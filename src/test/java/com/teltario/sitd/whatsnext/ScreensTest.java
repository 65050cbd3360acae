/*
 * Exercises three small screens under Robolectric: the about page's preferences and their text
 * dialogs, the three-page tutorial with its paging and done buttons, and the widget configuration
 * screen's transparency slider. Each test builds the activity through its full lifecycle, acts on
 * views or menu items, and idles the main looper wherever posted work must run. It then checks
 * stored preferences, the result handed back, started activities and sent broadcasts.
 */
package com.teltario.sitd.whatsnext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.teltario.sitd.whatsnext.core.PreferencesManager;
import com.teltario.sitd.whatsnext.widget.WhatsNextWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Taps a preference, reads the dialog it opens, presses OK and returns the text. The
     * preference is expected to be disabled while its dialog is up and enabled again after OK. The
     * result joins the dialog title and the body text with a bar, e.g. a title of Legal notice
     * gives Legal notice| followed by the body, so one startsWith checks both.
     */
    private static String tapAndRead(PreferenceFragment fragment, String key) {
        Preference preference = fragment.findPreference(key);
        preference.performClick(fragment.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(preference.isEnabled());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ShadowAlertDialog shown = shadowOf(dialog);
        // The dialog's custom view holds a scrolling container, and that container's first child
        // is the text view with the body.
        ViewGroup scroller = (ViewGroup) ((ViewGroup) shown.getView()).getChildAt(0);
        String text = shown.getTitle() + "|" + ((TextView) scroller.getChildAt(0)).getText();
        // Pressing OK and idling again lets the dismissal run before the preference is checked for
        // being enabled.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(preference.isEnabled());
        return text;
    }

    @Test
    public void aboutShowsTheVersionAndTheNoticeAndEulaTexts() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, new Intent(app, AboutActivity.class)).setup().get();
        // The fragment is read from the activity's field rather than looked up through the
        // fragment manager.
        PreferenceFragment fragment = about.mAboutFragment;

        assertEquals("1.0", fragment.findPreference("version").getSummary());
        String notice = tapAndRead(fragment, "notice");
        assertTrue(notice, notice.startsWith("Legal notice|What's Next reads your calendar"));
        String eula = tapAndRead(fragment, "eula");
        assertTrue(eula, eula.startsWith("Legal information|By using What's Next"));
    }

    @Test
    public void tutorialPagesThroughThreeStepsAndDoneOpensTheDeck() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, new Intent(app, TutorialActivity.class)).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.tutorial_pager);
        TextView title = tutorial.findViewById(R.id.tutorial_step_title);
        Button done = tutorial.findViewById(R.id.btn_done_tutorial);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Your day at a glance", title.getText().toString());
        // The first page has nothing before it, so the previous button starts disabled.
        assertFalse(tutorial.findViewById(R.id.bkg_btn_tutorial_prev).isEnabled());

        tutorial.findViewById(R.id.bkg_btn_tutorial_next).performClick();
        tutorial.findViewById(R.id.bkg_btn_tutorial_next).performClick();
        // Two taps on next move from page 0 to page 2, the last of three, and idling lets the page
        // change reach the title view.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Never late", title.getText().toString());
        assertEquals("Get started", done.getText().toString());
        // On the last page next is disabled and the done button reads Get started.
        assertFalse(tutorial.findViewById(R.id.bkg_btn_tutorial_next).isEnabled());
        tutorial.findViewById(R.id.bkg_btn_tutorial_prev).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("On your home screen", title.getText().toString());

        // Done is expected to clear the tutorial flag, open the deck and finish the tutorial.
        done.performClick();
        assertFalse(PreferencesManager.getTutorialSetting(app));
        assertEquals(CardDeckActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void widgetSetupStoresTheTransparencyAndUpdatesTheWidget() {
        // Widget id 7 is passed the way a configuration request passes it, and the stored key
        // checked below embeds that id.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app, WidgetSetup.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        WidgetSetup setup = Robolectric.buildActivity(WidgetSetup.class, configure).setup().get();
        ((SeekBar) setup.findViewById(R.id.alpha_adjust)).setProgress(51);
        shadowOf(setup).clickMenuItem(R.id.widget_setup_done);

        // Progress 51 is stored under a key suffixed with the widget id, so each widget keeps its
        // own value. The default of -1 makes a missing entry fail the check.
        assertEquals(51, PreferenceManager.getDefaultSharedPreferences(app).getInt("WIDGET_TRANSPARENT_BG_ID_7", -1));
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        assertEquals(7, shadowOf(setup).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // The last broadcast sent must be the explicit update to WhatsNextWidgetProvider carrying
        // only id 7.
        Intent update = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
        assertEquals(WhatsNextWidgetProvider.class.getName(), update.getComponent().getClassName());
        assertArrayEquals(new int[] {7}, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
        assertTrue(setup.isFinishing());
    }
}
