/*
 * Package-private holder of a resource id, text and PendingIntent.
 */
package com.teltario.sitd.tool;

import android.app.PendingIntent;

public class IntentAction {
    int resid = 0;
    String text = null;
    PendingIntent intent = null;
}
