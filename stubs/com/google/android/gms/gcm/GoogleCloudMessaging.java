package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Google Cloud Messaging, a remote service: the token scope the app asks for, and
 * upstream messages, which are kept (each as its data with "to" and "message_id" added) instead
 * of being sent.
 */
public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";

    private static GoogleCloudMessaging instance;
    private final List<Bundle> sent = Collections.synchronizedList(new ArrayList<Bundle>());

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    public void send(String to, String msgId, Bundle data) throws IOException {
        Bundle message = new Bundle(data);
        message.putString("to", to);
        message.putString("message_id", msgId);
        sent.add(message);
    }

    public List<Bundle> getSent() {
        return sent;
    }
}
