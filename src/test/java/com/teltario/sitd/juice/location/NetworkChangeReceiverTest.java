/*
 * Sends a connectivity-change broadcast and checks that it starts JuiceLocationService with
 * startCode 30.
 */
package com.teltario.sitd.juice.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.teltario.sitd.juice.location.service.JuiceLocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkChangeReceiverTest {

    @Test
    public void networkUpStartsTheLocationService() {
        Application app = RuntimeEnvironment.getApplication();

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Delivers the queued broadcast on the paused main looper.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(JuiceLocationService.class.getName(), started.getComponent().getClassName());
        // With a default of 0, a missing startCode extra fails the check.
        assertEquals(30, started.getIntExtra("startCode", 0));
    }
}
