/*
 * Static helper that switches the app's broadcast receivers on or off together. The manifest
 * receivers are toggled through PackageManager, and the screen-on receiver is registered at
 * runtime. It also disables activities, finds the application object, and hosts the screen-on
 * refresh.
 */
package com.teltario.sitd.whatsnext;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.teltario.sitd.whatsnext.card.CardUpdater;
import com.teltario.sitd.whatsnext.card.CardUpdater.Target;
import com.teltario.sitd.whatsnext.card.UpdateType;

@SuppressWarnings("UnusedDeclaration")
public class Receivers {

    /**
     * ACTION_SCREEN_ON is delivered only to receivers registered at runtime, so this one is
     * registered in code. A single static instance keeps the same object available for the later
     * unregister.
     */
    private static final Receivers$NullProofBroadcastReceiver screenOnReceiver = new Receivers$NullProofBroadcastReceiver() {

        @Override
        protected void handleNonNullBroadcast(Context context, Intent intent) {
            // The lock screen goes through CardUpdater, while the widget refreshes directly
            // through the application object.
            CardUpdater.requestUpdate(UpdateType.TIME_PASSED, context, Target.LOCKSCREEN);
            getWhatsNextApp(context).updateCardsFor(UpdateType.TIME_PASSED,
                    new Target[]{Target.WIDGET});
        }
    };

    private Receivers() {
    }

    /**
     * The synchronized entry points serialize toggling, so an enable and a disable cannot
     * interleave their component changes or the screen-on registration.
     */
    public static synchronized void enableReceivers(Context context) {

        setReceiversEnabled(true, context);
    }

    public static synchronized void disableReceivers(Context context) {

        setReceiversEnabled(false, context);
    }

    public static synchronized void enableDepartReceivers(Context context) {

        setEventToDepartForEnabled(true, context);
    }

    public static synchronized void disableDepartReceivers(Context context) {

        setEventToDepartForEnabled(false, context);
    }

    /**
     * Toggles each listed receiver to the same state. The departure receiver is the exception: it
     * is enabled only when location tracking is also on.
     */
    private static void setReceiversEnabled(boolean enabled, Context context) {
        setComponentEnabled(Receivers$NotificationClearButtonReceiver.class, enabled, context);
        setComponentEnabled(Receivers$TimeZoneChangedReceiver.class, enabled, context);
        setComponentEnabled(Receivers$TimeChangedReceiver.class, enabled, context);
        setComponentEnabled(Receivers$CalendarChangeReceiver.class, enabled, context);
        setComponentEnabled(Receivers$LanguageChangedReceiver.class, enabled, context);
        setComponentEnabled(Receivers$LateEventReceiver.class, enabled, context);
        setComponentEnabled(Receivers$BootDelayReceiver.class, enabled, context);
        setComponentEnabled(Receivers$WeatherUpdateBroadcastReceiver.class, enabled, context);
        setComponentEnabled(Receivers$VIPChangeReceiver.class, enabled, context);
        setComponentEnabled(Receivers$VIPInfoCountChangeReceiver.class, enabled, context);
        setComponentEnabled(Receivers$VIPBadgeChangeReceiver.class, enabled, context);
        setComponentEnabled(Receivers$MultipleUserSwitchReceiver.class, enabled, context);
        setComponentEnabled(Receivers$AlarmClockChangedReceiver.class, enabled, context);
        // If enabled is true but location tracking is off, this passes false, so the departure
        // receiver stays disabled.
        setEventToDepartForEnabled(enabled &&
                new WhatsNextSettings(context).isLocationTrackingEnabled(), context);
        // Repeated enables each call registerReceiver with the same instance, while a disable
        // unregisters it once.
        if (enabled)
            context.registerReceiver(
                    screenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        else try {
            // Disabling when nothing was registered throws IllegalArgumentException; it is caught
            // and logged, so the remaining steps, such as the feedback toggle, still run.
            context.unregisterReceiver(screenOnReceiver);
        } catch (IllegalArgumentException e) {
            Logger.error(Receivers.class, "screenOnReceiver not registered to begin with!");
        }
        setComponentEnabled(Receivers$FeedbackReceiver.class, enabled, context);
    }

    /**
     * Public and not synchronized, unlike the enable and disable wrappers that call it.
     */
    public static void setEventToDepartForEnabled(boolean enabled, Context context) {
        setComponentEnabled(Receivers$EventToDepartForReceiver.class, enabled, context);
    }

    /**
     * Sets an explicit enabled or disabled state that persists in PackageManager. DONT_KILL_APP
     * keeps the running process alive while the state changes.
     */
    static void setComponentEnabled(Class<? extends BroadcastReceiver> cls, boolean enabled, Context context) {
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, cls),
                (enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED),
                PackageManager.DONT_KILL_APP);
    }

    /**
     * The cast assumes the manifest declares WhatsNextApp as the application class; otherwise it
     * throws ClassCastException.
     */
    static WhatsNextApp getWhatsNextApp(Context context) {

        return (WhatsNextApp) context.getApplicationContext();
    }

    /**
     * Disables an activity only. Nothing here re-enables it, and obsolescence is the only caller
     * shown.
     */
    static void disableActivity(Class<? extends Activity> cls, Context context) {

        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, cls),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }
}
