package com.teltario.sitd.whatsnext.card;

import android.content.ComponentName;
import android.content.Context;

/**
 * Picks the ids of a widget provider's widgets that an update goes to.
 */
public interface WidgetIdFinder {
    int[] findWidgetIds(ComponentName widget, Context context);
}
