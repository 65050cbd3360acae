package com.teltario.sitd.whatsnext;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.teltario.sitd.tool.FastDateTimeZoneProvider;
import com.teltario.sitd.whatsnext.card.CardUpdater;
import com.teltario.sitd.whatsnext.card.UpdateType;
import com.teltario.sitd.whatsnext.core.VIPGroupMemberChangeReceiver;
import com.teltario.sitd.whatsnext.gcm.RegistrationIntentService;
import com.uservoice.uservoicesdk.UserVoice;

import java.util.TimeZone;

import org.joda.time.DateTimeZone;

/**
 * The application.
 */
public class WhatsNextApp extends Application {

    /** An enabled app starts its services, features and push registration with its process. */
    @Override
    public void onCreate() {
        super.onCreate();
        WhatsNextSettings settings = new WhatsNextSettings(this);
        if (settings.isEnabled()) {
            settings.enableAll();
            startService(new Intent(this, RegistrationIntentService.class));
        }
    }

    public void updateCards(UpdateType type) {
        CardUpdater.requestUpdate(type, this);
    }

    public void updateCardsFor(UpdateType type, CardUpdater.Target[] targets) {
        CardUpdater.requestUpdate(type, this, targets);
    }

    /** Opens the feedback screen. */
    public void showFeedback() {
        initUserVoiceConfig(this);
        UserVoice.launchUserVoice(this, getResources().getColor(R.color.btn_primary));
    }

    public static void initUserVoiceConfig(Context context) {
        UserVoice.init(context);
    }

    /** The VIP group watcher runs only while celebrations are shown for VIPs only. */
    public void toggleVIPGroupMemberUpdateReceiver(boolean enabled) {
        getPackageManager().setComponentEnabledSetting(new ComponentName(this, VIPGroupMemberChangeReceiver.class),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /** Every device the app runs on can track location. */
    public static boolean isLocationTrackingUnsupported() {
        return false;
    }

    public static boolean isIntentAvailable(Intent intent, Context context) {
        return isCallable(intent, context);
    }

    /** Joda's time zones from the device's, and its default zone the device's current one. */
    public static void initJoda() {
        FastDateTimeZoneProvider.setAsDefault();
        DateTimeZone.setDefault(DateTimeZone.forTimeZone(TimeZone.getDefault()));
    }

    /**
     * Whether some activity answers the intent.
     */
    public static boolean isCallable(Intent intent, Context context) {
        return !context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }
}
