package com.uservoice.uservoicesdk;

import android.content.Context;

/**
 * Stand-in for a member of the UserVoice SDK under the name the app calls; it does nothing.
 */
public class n {
    public static void dO(Context context) {
    }
}
