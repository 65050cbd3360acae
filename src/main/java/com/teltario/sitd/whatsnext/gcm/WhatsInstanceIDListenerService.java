package com.teltario.sitd.whatsnext.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class WhatsInstanceIDListenerService extends InstanceIDListenerService {

    /**
     * Called when the InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // Start IntentService to register this application with GCM.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        // Forces RegistrationIntentService to fetch a new token. Without this flag, the stored
        // token would be reused.
        intent.putExtra("fromTokenRefresh", true);
        startService(intent);
    }
}
