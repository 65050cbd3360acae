/*
 * Handles a pushed message that arrives with its extras from GCMBroadcastReceiver. When "message"
 * is present, it builds a version report for the comma-separated package names in
 * "packageVersion". It then sends that report, the status "receive" and the message id through
 * MessageStatusTask. Without "message", the push counts as an upstream response and nothing is
 * reported.
 */
package com.teltario.sitd.whatsnext.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public class GCMIntentService extends IntentService {

    public GCMIntentService() {
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        String receiveMessage = extras.getString("message");
        String EmbeddedMessageId = extras.getString("EmbeddedMessageId");
        String packageVersion = extras.getString("packageVersion");

        Log.d("GCMIntentService", "onMessageReceived. " +
               receiveMessage + " // " + EmbeddedMessageId + " // " + packageVersion);

        if (receiveMessage == null) {
            Log.d("GCMIntentService", "receive upstream response");
        } else {
            String version = "";
            if (null != packageVersion) {
                // For example, "a.b,,c.d" with a.b at version 7 and c.d not installed gives
                // "a.b:7,c.d:NameNotFoundException,". Empty pieces are skipped and the trailing
                // comma stays.
                String[] packages = packageVersion.split(",");
                for (String pack : packages) {
                    if (!pack.isEmpty()) {
                        version += pack;
                        try {
                            int versionCode = getPackageManager()
                                    .getPackageInfo(pack, 0).versionCode;
                            version += ":" + versionCode + ",";
                        } catch (PackageManager.NameNotFoundException e) {
                            version += ":NameNotFoundException,";
                        }
                    }
                }
            }
            Log.d("GCMIntentService", "package version return value: " + version);
            new MessageStatusTask(getBaseContext()).execute(
                    version, "receive", EmbeddedMessageId);
        }
    }
}
