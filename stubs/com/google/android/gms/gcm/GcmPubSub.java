package com.google.android.gms.gcm;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Cloud Messaging's topic subscriptions, a remote service: the topics
 * subscribed are kept, none are sent.
 */
public class GcmPubSub {
    private static GcmPubSub instance;
    private final List<String> topics = new ArrayList<String>();

    public static synchronized GcmPubSub getInstance(Context context) {
        if (instance == null) {
            instance = new GcmPubSub();
        }
        return instance;
    }

    public void subscribe(String token, String topic, android.os.Bundle extras) {
        topics.add(topic);
    }

    public List<String> getTopics() {
        return topics;
    }
}
