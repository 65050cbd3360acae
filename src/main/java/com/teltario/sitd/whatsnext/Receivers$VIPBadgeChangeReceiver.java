/*
 * Passes a badge count from a known source package to the VIPInfoWatcher singleton. A broadcast
 * that lacks either extra is ignored.
 */
package com.teltario.sitd.whatsnext;

import android.content.Context;
import android.content.Intent;

import com.teltario.sitd.whatsnext.vipinfo.VIPInfoWatcher;
import com.teltario.sitd.whatsnext.vipinfo.VIPBadgeSource;

public class Receivers$VIPBadgeChangeReceiver extends Receivers$NullProofBroadcastReceiver {

    @Override
    public void handleNonNullBroadcast(Context context, Intent intent) {
        // Both the count and the package name must be present. For example, a count alone does
        // nothing.
        if(intent.hasExtra("badge_vip_count") && intent.hasExtra("badge_count_package_name")) {
            VIPBadgeSource source = VIPBadgeSource.fromPackageName(intent.getStringExtra("badge_count_package_name"));
            // A package name that fromPackageName cannot map returns null here, and the count is
            // dropped.
            if(source != null) {
                VIPInfoWatcher.getWatcher(context).updateVIPCount(source, intent.getIntExtra("badge_vip_count", 0));
            }
        }
    }
}
