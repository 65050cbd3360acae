package com.google.android.gms.gcm;

/**
 * Stand-in for Google Cloud Messaging, a remote service: the token scope the app asks for.
 */
public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
