/*
 * Checks under Robolectric that a calendar-changed broadcast makes the app obsolete when the
 * package manager knows a CardDeckActivity inside the calendar package. The test enables the app,
 * registers that activity, opens a BaseActivity screen and sends the broadcast. It then drains the
 * main looper so the receiver and the close broadcast it sends both run, and reads back the stored
 * settings and each component's enabled state.
 */
package com.teltario.sitd.whatsnext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.teltario.sitd.whatsnext.widget.LockScreenWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObsoletionReceiverTest {

    /** An open screen of the app built on BaseActivity. */
    public static class Screen extends BaseActivity {
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads the enabled-state setting of one of this app's components, so DISABLED here means the
     * component was switched off explicitly.
     */
    private int state(Class<?> component) {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, component));
    }

    @Test
    public void whenTheCalendarCarriesTheDeckTheAppShutsItsScreensAndWidgetsOff() {
        WhatsNextSettings settings = new WhatsNextSettings(app);
        settings.setEnabled(true);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.teltario.calendar", "com.teltario.sitd.whatsnext.CardDeckActivity"));
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();

        app.sendBroadcast(new Intent("com.teltario.sitd.whatsnext.CALENDAR_CHANGED"));
        // Broadcasts are delivered on the main looper, so without idling no receiver would have
        // run before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(settings.isObsolete());
        assertFalse(settings.isEnabled());
        int off = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        assertEquals(off, state(CardDeckActivity.class));
        assertEquals(off, state(SettingActivity.class));
        assertEquals(off, state(LockScreenWidgetProvider.class));
        assertEquals(off, state(Receivers$TimeChangedReceiver.class));
        assertEquals(off, state(Receivers$ObsoletionReceiver.class));
        // BaseActivity closes on the broadcast the receiver sends.
        assertTrue(screen.isFinishing());
    }
}
