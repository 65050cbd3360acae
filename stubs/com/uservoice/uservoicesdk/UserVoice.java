package com.uservoice.uservoicesdk;

import android.content.Context;

/**
 * Stand-in for the UserVoice feedback SDK, whose portal is a remote service: it keeps whether it
 * was configured and how often the feedback screen was asked for, and shows nothing.
 */
public class UserVoice {
    private static boolean configured;
    private static int launches;

    public static void init(Context context) {
        configured = true;
    }

    public static void launchUserVoice(Context context, int accentColor) {
        if (configured) {
            launches++;
        }
    }

    public static int getLaunches() {
        return launches;
    }
}
