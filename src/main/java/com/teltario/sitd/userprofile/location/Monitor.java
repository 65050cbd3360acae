package com.teltario.sitd.userprofile.location;

import android.content.Context;
import android.content.Intent;

import com.teltario.pkgservice.TrackedReceiver;

public class Monitor extends TrackedReceiver {

    @Override
    public void onReceiveTracked(final Context context, final Intent intent) {
    }
}
