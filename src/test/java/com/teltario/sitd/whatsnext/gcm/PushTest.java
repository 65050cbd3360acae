/*
 * Follows push from a token refresh to message reports. The instance ID listener starts
 * registration, which stores the new token and subscribes the stored topics. A received message
 * and its dismissal then each send a status report through GoogleCloudMessaging, whose sent list
 * is read at the end.
 */
package com.teltario.sitd.whatsnext.gcm;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.teltario.pkgservice.ServiceDriver;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aRefreshedTokenSubscribesTheTopicsAndPushedMessagesReportTheirStatus() throws Exception {
        SharedPreferences gcm = app.getSharedPreferences("GCMPreferences", 0);
        // Both topics are already recorded, yet a refreshed token must subscribe them again, and
        // the stale token must be replaced by the current one.
        gcm.edit().putString("registrationComplete", "stale").putStringSet("subscribedTopics", Set.of("global", "en")).commit();
        Robolectric.buildService(WhatsInstanceIDListenerService.class, new Intent("com.google.android.gms.iid.InstanceID"))
                .create().startCommand(0, 1);
        ServiceDriver.run(RegistrationIntentService.class);
        assertEquals(InstanceID.getInstance(app).getToken("YOUR_GCM_SENDER_ID", GoogleCloudMessaging.INSTANCE_ID_SCOPE, null),
                gcm.getString("registrationComplete", null));
        assertEquals(Set.of("global", "en"), gcm.getStringSet("subscribedTopics", null));
        assertEquals(List.of("/topics/global", "/topics/en"), GcmPubSub.getInstance(app).getTopics());

        ServiceDriver.broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "hello")
                .putExtra("EmbeddedMessageId", "m1").putExtra("packageVersion", app.getPackageName()));
        // Runs the message service that the RECEIVE broadcast started; the dismiss receiver is
        // then called directly with the same message and id.
        ServiceDriver.run(GCMIntentService.class);
        ServiceDriver.broadcast(new Intent().setClass(app, NotificationDismissReceiver.class)
                .putExtra("receiveMessage", "hello").putExtra("EmbeddedMessageId", "m1"));
        List<Bundle> sent = GoogleCloudMessaging.getInstance(app).getSent();
        // Polls at most 100 times, 50 ms apart (5 seconds in all), until both reports are in; the
        // assertion then checks whatever arrived.
        for (int i = 0; i < 100 && sent.size() < 2; i++) {
            Thread.sleep(50);
        }
        List<String> reports = new ArrayList<String>();
        for (Bundle report : sent) {
            reports.add(report.getString("EmbeddedMessageId") + " " + report.getString("status") + " " + report.getString("payload"));
        }
        int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        // The receive report carries packageName:versionCode with a trailing comma; the dismiss
        // report carries the message text.
        assertEquals(List.of("m1 receive " + app.getPackageName() + ":" + version + ",", "m1 dismiss hello"), reports);
    }
}
