package com.teltario.sitd.whatsnext;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * The application.
 */
public class WhatsNextApp extends Application {

    /**
     * Whether some activity answers the intent.
     */
    public static boolean isCallable(Intent intent, Context context) {
        return !context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }
}
