/*
 * Checks that feedback opens from the feedback receiver and from the deck's menu by counting
 * UserVoice launches. Counts are compared with the value read at the start, since the counter is
 * static and may hold launches from earlier tests.
 */
package com.teltario.sitd.whatsnext;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.teltario.pkgservice.ServiceDriver;
import com.uservoice.uservoicesdk.UserVoice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedbackReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void feedbackOpensFromItsReceiverAndFromTheDeckMenu() throws Exception {
        int shown = UserVoice.getLaunches();
        // The receiver is addressed by the binary name of the nested class,
        // Receivers$FeedbackReceiver, set as an explicit class on the intent.
        ServiceDriver.broadcast(new Intent().setClass(app, Receivers$FeedbackReceiver.class));
        assertEquals(shown + 1, UserVoice.getLaunches());

        // Clearing the tutorial flag makes the launch open the deck rather than the tutorial, so
        // its menu can be reached.
        app.getSharedPreferences("Juice", 0).edit().putBoolean("tutorial", false).commit();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        CardDeckActivity deck = Robolectric.buildActivity(CardDeckActivity.class, launch).setup().get();
        shadowOf(deck).clickMenuItem(R.id.action_uservoice);
        assertEquals(shown + 2, UserVoice.getLaunches());
    }
}
