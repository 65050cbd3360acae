package com.teltario.sitd.whatsnext.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class RegistrationIntentService extends IntentService {
    private static final String TAG = new String("RegIntentService");
    private static final String[] DEFAULT_TOPICS = {"global" };

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = getSharedPreferences("GCMPreferences", Context.MODE_PRIVATE);
        try {
            // TAG is a distinct String object, so this lock serializes registration across the
            // process without sharing a monitor with interned literals.
            synchronized (TAG) {
                boolean fromTokenRefresh = intent.getBooleanExtra("fromTokenRefresh", false);
                // The "registrationComplete" key holds the token itself. A new token is fetched
                // only when none is stored or a refresh was requested.
                String token = sharedPreferences.getString("registrationComplete", null);

                if (token == null || fromTokenRefresh) {
                    InstanceID instanceID = InstanceID.getInstance(this);
                    token = instanceID.getToken("YOUR_GCM_SENDER_ID", GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

                    // The token is saved before subscribing, so a later subscribe failure reuses
                    // it next time instead of fetching again.
                    sharedPreferences.edit().putString("registrationComplete", token)
                            .remove("subscribedTopics").apply();
                }
                // Runs on every start. Only topics not already recorded are subscribed; a newly
                // fetched token clears the record, so all topics are subscribed for it.
                subscribeTopics(token, sharedPreferences);
                // Write registration "completed"(sentTokenToServer = true) to Shared Preferences
                sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
            }
        } catch (Exception e) {
            // If an exception took place, make sure to write false to Shared Preferences.
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }
    }

    /**
     * Subscribe to the built-in GCM topics and the topic of the default locale's language.
     *
     * @param token          The GCM token
     * @throws java.io.IOException if unable to reach the GCM PubSub service
     */
    private void subscribeTopics(String token, SharedPreferences sharedPreferences) throws IOException {
        Log.i(TAG, "subscribeTopics");
        boolean changed = false;
        // copy, since the set returned by SharedPreferences must not be modified
        Set<String> topics = new HashSet<String>(sharedPreferences.getStringSet("subscribedTopics",
                new HashSet<String>()));
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        // subscribe build-in topics
        for (String topic : DEFAULT_TOPICS) {
            // If a subscribe throws, nothing from this run is saved. Topics subscribed earlier in
            // the same run are then attempted again next time.
            if (!topics.contains(topic)) {
                Log.i(TAG, "subscribe build-in topic: " + topic);
                pubSub.subscribe(token, "/topics/" + topic, null);
                topics.add(topic);
                changed = true;
            }
        }
        // subscribe locale
        String topic = Locale.getDefault().getLanguage();
        if(!topics.contains(topic)) {
            Log.i(TAG, "subscribe additional topic: " + topic);
            pubSub.subscribe(token, "/topics/" + topic, null);
            topics.add(topic);
            changed = true;
        }
        // update shared preferences
        if (changed) {
            sharedPreferences.edit().putStringSet("subscribedTopics", topics).apply();
        }
    }
}
