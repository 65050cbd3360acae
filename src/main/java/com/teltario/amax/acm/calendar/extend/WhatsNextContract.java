package com.teltario.amax.acm.calendar.extend;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.Log;

public class WhatsNextContract {

    public static final class WhatsNext implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://com.android.calendar/whatsnext");

        /**
         * Asks the calendar provider through call(); a null bundle, a missing key or an
         * IllegalStateException or IllegalArgumentException from the call all yield false.
         */
        public static boolean isWhatsNextSupported(Context context) {
            try {
                Bundle b = context.getContentResolver().call(CONTENT_URI, "isWhatsNextSupported", null, null);
                if (b != null) {
                    return b.getBoolean("isWhatsNextSupported", false);
                }
                return false;
            } catch (IllegalStateException | IllegalArgumentException e) {
                Log.e("WhatsNextContract", "known error with unknown cause; default to false", e);
                return false;
            }
        }
    }


}
