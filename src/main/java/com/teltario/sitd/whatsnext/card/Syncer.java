package com.teltario.sitd.whatsnext.card;

import android.content.Context;
import android.content.Intent;

/**
 * Brings the knowledge base's copy of the calendar up to date after the deck changed, through the
 * knowledge base's calendar sync.
 */
public class Syncer {
    private final Context context;

    public Syncer(Context context) {
        this.context = context;
    }

    public void sync() {
        context.sendBroadcast(new Intent("com.teltario.pkgservice.calendar.FORCE_REFRESH_ALL")
                .setPackage(context.getPackageName()));
    }
}
