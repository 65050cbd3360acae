package com.teltario.sitd.whatsnext;

import android.app.Activity;
import android.util.TypedValue;

/**
 * Heights in pixels of the bars that a colourful strip is drawn behind.
 */
public class ColorfulActionBarUtility {

    /**
     * 0 when the system gives no status bar height.
     */
    public static int getStatusBarHeight(Activity activity) {
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? activity.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * The theme's actionBarSize, or 0 when the theme has none.
     */
    public static int getActionBarHeight(Activity activity) {
        TypedValue value = new TypedValue();
        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            return TypedValue.complexToDimensionPixelSize(value.data, activity.getResources().getDisplayMetrics());
        }
        return 0;
    }
}
