package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.util.UUID;

/**
 * Stand-in for Google's instance ids, a remote service: the token is made here, one per
 * installation run.
 */
public class InstanceID {
    private static InstanceID instance;
    private final String token = UUID.randomUUID().toString();

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) {
            instance = new InstanceID();
        }
        return instance;
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) {
        return token;
    }
}
