/*
 * Counts app, widget, calendar and settings usage in several private SharedPreferences files, and
 * uploads the totals as analytics events at most about once every 25 hours. Callers use the static
 * methods, which wrap each request in an intent for this service whose "function" extra names a
 * Function constant. handleNonNullIntent reads the intent back and forwards it to activeAnalytics.
 * setEnabled points activeAnalytics at a no-op implementation or at one of three RealAnalytics
 * instances, each bound to its own tracker configuration. The record methods of RealAnalytics add
 * to stored counters, and commitIfIntervalPassed runs the dump methods, which send those counters
 * and then remove, clear or zero them.
 */
package com.teltario.sitd.whatsnext.service;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.util.SparseIntArray;

import com.teltario.amax.acm.calendar.CalendarManager;
import com.teltario.amax.acm.calendar.Event;
import com.teltario.amax.acm.calendar.extend.CelebrationType;
import com.teltario.pkgservice.PkgApplication;
import com.teltario.pkgservice.location.LocationUtils;
import com.teltario.sitd.pkgevent.CardType;
import com.teltario.sitd.tool.ContactUtils;
import com.teltario.sitd.whatsnext.Logger;
import com.teltario.sitd.whatsnext.NullProofIntentService;
import com.teltario.sitd.whatsnext.core.PreferencesManager;
import com.teltario.sitd.whatsnext.widget.WhatsNextWidgetProvider;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * A service that turns each static request into an intent and handles it later in
 * handleNonNullIntent. Callers never touch the preference files or the tracker directly. A request
 * is only queued at call time, so its counters may not have changed yet when the caller returns.
 */
public class AnalyticsService extends NullProofIntentService {
    /**
     * The tracking mode chosen through setEnabled. OFF selects the no-op implementation, and the
     * other three each select a RealAnalytics built with a different tracker resource id.
     */
    public enum State {OFF, ON_WITH_OFFICIAL_ID, ON_WITH_OFFICIAL_DEBUG_ID, ON_WITH_DEBUG_ID}

    /**
     * Launch origins passed to addActivityLaunch. Each name becomes a suffix of a general-cache
     * key of the form KEY_ACTIVITY_<name>. dumpActivityLaunchToGA reads back the Launcher,
     * Notification, Recent_APPs_Key and Widget keys.
     */
    public enum LaunchSource {Launcher, Notification, Widget, Recent_APPs_Key, Others}

    /**
     * Screens reported through addScreenPage. The constant's name is sent unchanged as the
     * tracker's screen name, so renaming a constant changes what is reported.
     */
    public enum ScreenPage {
        HOME_SCREEN,
        SETTINGS_SCREEN,
        FEEDBACK_SCREEN,
        TUTORIAL_1_SCREEN,
        TUTORIAL_2_SCREEN,
        TUTORIAL_3_SCREEN,
        ABOUT_SCREEN,
        WIDGET_SETUP_SCREEN
    }

    /**
     * Whether a celebration's contact has a phone number, an e-mail address, both or neither. In
     * the general cache each value is joined to a CelebrationType with an underscore, giving eight
     * accumulated counter keys.
     */
    public enum ContactInfo {
        NONE,
        PHONE_ONLY,
        EMAIL_ONLY,
        PHONE_AND_EMAIL
    }

    /**
     * Settings whose use is counted. Each name is the base key in the setting-option cache. For
     * switch-like settings the record side adds a suffix naming the setting's current state, and
     * the dump side rebuilds exactly the same suffixed keys.
     */
    public enum SettingAction {
        App_Service,
        LockScreen_Widget,
        Notifications,
        Ringtone,
        Vibrate,
        Location_Reminder,
        Traveling_Reminder,
        Celebration_Reminder,
        About,
        Weather
    }

    /**
     * Menu entries whose clicks are counted. Each name is used directly as a key in the general
     * cache, so these names must not collide with the other general-cache keys.
     */
    public enum MenuOption {Setting, Tutorial, UserVoice}

    /**
     * Operations a request intent can carry. Each constant's name travels as the "function" extra
     * and is turned back into the constant with valueOf in handleNonNullIntent. The sending side
     * and the receiving side must therefore use identical constant names.
     */
    private enum Function {
        ADD_NOTIFICATION,
        ADD_ACTIVITY_LAUNCH,
        SET_VIP_EXISTENCE,
        DUMP_TO_GA,
        RECORD_ACCOUNT_TYPE,
        RECORD_LAUNCH_MENU_ITEM,
        ADJUST_WIDGET_TRANSPARENCY,
        MARK_SETTING_ITEM,
        RECORD_EVENT_LOCATION,
        ANALYSE_CELEBRATIONS_CONTACT_INFO,
        ANALYSE_EVENT_DATA,
        RECORD_SCREEN_PAGE,
        RECORD_SWIPE_COUNT,
        RECORD_WIDGET_VISIBILITY
    }

    /**
     * Event categories. Only name() is used, and it is sent as the hit's category string.
     */
    private enum Category {
        APP,
        Event,
        Notification,
        VIP,
        Widget,
        Menu,
        Setting
    }

    /**
     * Event actions. name() is sent as the hit's action string. Swipe and Visibility are also used
     * to build labels or keys, so renaming them changes those labels too.
     */
    private enum Action {
        Activity,
        Level,
        Quantity,
        Type,
        TypeRank,
        Click,
        Edit,
        Transparency,
        Resize, Location_All_Language, Location_Supported_Language, Address_Supported_Language, Contain_Contact_Info,
        Assort_By_Category, Assort_By_Type, Swipe, Visibility
    }

    /**
     * Replacement text used by filterAccountType for each account-type fragment it strips out.
     */
    private static final String EMPTY = new String();

    /**
     * Queues a count for one shown card type. The type travels as its enum name and is parsed back
     * with CardType.valueOf on the service side.
     */
    public static void addNotification(CardType type, Context context) {
        final Intent intent = getIntent(Function.ADD_NOTIFICATION, context);
        intent.putExtra("type", type.name());
        context.startService(intent);
    }

    /**
     * Queues one launch count. The service side increments both the total and the count for this
     * source.
     */
    public static void addActivityLaunch(Context context, LaunchSource source) {
        final Intent intent = getIntent(Function.ADD_ACTIVITY_LAUNCH, context);
        intent.putExtra("source", source.name());
        context.startService(intent);
    }

    /**
     * Only requests an upload. Whether anything is sent depends on the 25-hour check inside the
     * active implementation, and with the no-op implementation nothing is sent.
     */
    public static void commitIfIntervalPassed(Context context) {
        context.startService(getIntent(Function.DUMP_TO_GA, context));
    }

    /**
     * Queues a fresh snapshot of whether any VIP contact exists. The stored flag is overwritten
     * each time, not counted.
     */
    public static void setVipExistence(Context context) {
        context.startService(getIntent(Function.SET_VIP_EXISTENCE, context));
    }

    /**
     * Queues the accumulation of upcoming calendar event counts per account type, covering the
     * eight days that start today.
     */
    public static void recordAccountType(Context context) {
        context.startService(getIntent(Function.RECORD_ACCOUNT_TYPE, context));
    }

    /**
     * Queues a recount of today's events by location kind. That recount replaces the previously
     * stored location counts.
     */
    public static void recordEventLocation(Context context) {
        context.startService(getIntent(Function.RECORD_EVENT_LOCATION, context));
    }

    /**
     * Queues one click count for the given menu entry, stored under the option's name in the
     * general cache.
     */
    public static void recordMenuItemClick(Context context, MenuOption menuOption) {
        Intent intent = getIntent(Function.RECORD_LAUNCH_MENU_ITEM, context);
        intent.putExtra("menu_item", menuOption.name());
        context.startService(intent);
    }

    /**
     * Queues one widget edit count, together with the transparency bucket that the value falls
     * into.
     */
    public static void adjustWidgetTransparency(Context context, int transparentValue) {
        Intent intent = getIntent(Function.ADJUST_WIDGET_TRANSPARENCY, context);
        intent.putExtra("transparency", transparentValue);
        context.startService(intent);
    }

    /**
     * Queues a count for a changed setting. The current value of the setting is read when the
     * service handles the request, not when this method is called.
     */
    public static void markSettingOptionChanged(Context context, SettingAction settingAction) {
        Intent intent = getIntent(Function.MARK_SETTING_ITEM, context);
        intent.putExtra("setting_action", settingAction.name());
        context.startService(intent);
    }

    /**
     * Queues an immediate screen-view hit. Unlike most other requests it is sent straight away and
     * is not cached until the next upload.
     */
    public static void addScreenPage(Context context, ScreenPage page) {
        Intent intent = getIntent(Function.RECORD_SCREEN_PAGE, context);
        intent.putExtra("page", page.name());
        context.startService(intent);
    }

    /**
     * Queues one increment of the swipe counter held in the general cache.
     */
    public static void recordSwipeCount(Context context) {
        context.startService(getIntent(Function.RECORD_SWIPE_COUNT, context));
    }

    /**
     * Queues one increment of the widget visibility counter. Each upload reports and then removes
     * that counter.
     */
    public static void recordWidgetVisibility(Context context) {
        context.startService(getIntent(Function.RECORD_WIDGET_VISIBILITY, context));
    }

    /**
     * Switches where later requests go. Counters already stored stay in their preference files and
     * are uploaded by whichever implementation is active when the next upload runs. The default
     * branch covers OFF.
     */
    public static void setEnabled(State state) {
        switch (state) {
            case ON_WITH_DEBUG_ID:
                activeAnalytics = debugAnalytics;
                break;
            case ON_WITH_OFFICIAL_DEBUG_ID:
                activeAnalytics = officialDebugAnalytics;
                break;
            case ON_WITH_OFFICIAL_ID:
                activeAnalytics = officialAnalytics;
                break;
            default:
                activeAnalytics = dummyAnalytics;
                break;
        }
    }

    /**
     * The operations a tracking mode must provide. handleNonNullIntent calls only through this
     * interface, so adding an operation means implementing it in both dummyAnalytics and
     * RealAnalytics.
     */
    private interface Analytics {

        void addNotification(CardType type, Context context);

        void addActivityLaunch(Context context, LaunchSource source);

        void commitIfIntervalPassed(Context context);

        void setVipExistence(Context context);

        void recordAccountType(Context context);

        void recordEventLocationType(Context context);

        void recordMenuItemClick(Context context, MenuOption menuOption);

        void recordWidgetAdjustInfo(Context context, int transparentValue);

        void recordSettingOptionFlag(Context context, AnalyticsService.SettingAction settingAction);

        void recordCelebrationEventInfo(Context context);

        void recordEventDataAnalysis(Context context);

        void recordScreenPage(Context context, AnalyticsService.ScreenPage page);

        void recordSwipeCount(Context context);

        void recordWidgetVisibility(Context context);
    }

    /**
     * Implementation used while tracking is off. Every method does nothing, so requests still
     * reach the service but neither touch storage nor send hits.
     */
    private static Analytics dummyAnalytics = new Analytics() {

        @Override
        public void addNotification(CardType type, Context context) {
        }

        @Override
        public void addActivityLaunch(Context context, LaunchSource source) {
        }

        @Override
        public void commitIfIntervalPassed(Context context) {
        }

        @Override
        public void setVipExistence(Context context) {
        }

        @Override
        public void recordAccountType(Context context) {
        }

        @Override
        public void recordEventLocationType(Context context) {
        }

        @Override
        public void recordMenuItemClick(Context context, MenuOption menuOption) {
        }

        @Override
        public void recordWidgetAdjustInfo(Context context, int transparentValue) {
        }

        @Override
        public void recordSettingOptionFlag(Context context,
                                            AnalyticsService.SettingAction settingAction) {
        }

        @Override
        public void recordCelebrationEventInfo(Context context) {
        }

        @Override
        public void recordEventDataAnalysis(Context context) {
        }

        @Override
        public void recordScreenPage(Context context, AnalyticsService.ScreenPage page) {
        }

        @Override
        public void recordSwipeCount(Context context) {
        }

        @Override
        public void recordWidgetVisibility(Context context) {
        }
    };
    /**
     * Starts as the no-op implementation until setEnabled picks another. Because it is declared
     * after dummyAnalytics, the static initializer reads an already-built object.
     */
    private static Analytics activeAnalytics = dummyAnalytics;
    /**
     * The three tracking instances differ only in the tracker resource id. Every instance uses the
     * same preference file names and keys, so they all share one set of counters.
     */
    private static Analytics officialDebugAnalytics =
            new RealAnalytics(2131034116);
    private static Analytics officialAnalytics = new RealAnalytics(2131034117);
    private static Analytics debugAnalytics = new RealAnalytics(2131034115);

    /**
     * Keeps counters in named preference files and turns them into tracker hits. The record
     * methods only write to storage, while the dump methods, reached through
     * commitIfIntervalPassed, read, send and then reset the values.
     */
    public static class RealAnalytics implements Analytics {

        /**
         * Names of the private preference files. Each file holds one family of counters, and
         * getSharedPreferences returns the same file for the same name.
         */
        private final String GA_NOTIFICATION = "GA_NOTIFICATION";
        private final String GA_GENERAL = "GA_GENERAL";
        private final String GA_ACCOUNT_TYPE = "GA_ACCOUNT_TYPE";
        private final String GA_EVENT_LOCATION = "GA_EVENT_LOCATION";
        private final String GA_WIDGET_TRANSPARENCY = "GA_WIDGET_TRANSPARENCY";
        private final String GA_WIDGET_CELLS_SIZE = "GA_WIDGET_CELLS_SIZE";
        private final String GA_SETTING_OPTION = "GA_SETTING_OPTION";

        /**
         * Keys inside the general cache. The key for the last commit time is stored as
         * "KEY_LAST_SUBMIT", so the stored string, not the field name, is what must stay stable
         * for the saved time to keep being found.
         */
        private final String KEY_ACTIVITY = "KEY_ACTIVITY";
        private final String KEY_VIP_EXISTENCE = "KEY_VIP_EXISTENCE";
        private final String KEY_LAST_COMMIT = "KEY_LAST_SUBMIT";
        private final String KEY_EDIT_WIDGET = "KEY_EDIT_WIDGET";
        private final String KEY_EVENT_TYPE = "KEY_EVENT_TYPE";
        private final String KEY_SWIPE_COUNT = "KEY_SWIPE_COUNT";
        private final String KEY_WIDGET_VISIBILITY = "KEY_WIDGET_VISIBILITY";

        /**
         * The product is 90,000,000 ms, which is within int range, so computing it in int
         * arithmetic before widening to long does not overflow.
         */
        private final long MIN_INTERVAL = 25 * 60 * 60 * 1000; // 25 hours

        /**
         * Resource id passed to newTracker when the tracker is first needed.
         */
        private final int trackerXml;
        /**
         * Created lazily by getTracker and then reused for every hit this instance sends.
         */
        private Tracker tracker;

        public RealAnalytics(int trackerXml) {
            this.trackerXml = trackerXml;
        }

        /**
         * Read, increment and commit: the first notification of a type stores 1, and the next one
         * reads 1 and stores 2. Values stay ints so that dumpNotificationsToGA can cast them to
         * Integer.
         */
        @Override
        public void addNotification(CardType type, Context context) {
            SharedPreferences sp = getNotificationCache(context);
            sp.edit()
                    .putInt(type.name(), sp.getInt(type.name(), 0) + 1)
                    .commit();
        }

        /**
         * Keeps two counters: a total under KEY_ACTIVITY and one per launch source. sp and the
         * fresh getGeneralCache call refer to the same file, so the second edit sees the total
         * just written.
         */
        @Override
        public void addActivityLaunch(Context context, LaunchSource source) {
            SharedPreferences sp = getGeneralCache(context);
            getGeneralCache(context)
                    .edit()
                    .putInt(KEY_ACTIVITY, sp.getInt(KEY_ACTIVITY, 0) + 1)
                    .commit();

            // For example, a widget launch uses the key "KEY_ACTIVITY_Widget".
            String key = new StringBuilder().append("KEY_ACTIVITY_").append(source.name()).toString();
            int launchCount = sp.getInt(key, 0);
            sp.edit()
                    .putInt(key, ++launchCount)
                    .commit();
        }

        /**
         * Uploads everything gathered so far, but only once per MIN_INTERVAL window. Each dump
         * sends and resets its own counters, so running this twice in the same window would send
         * nothing new.
         */
        @Override
        public void commitIfIntervalPassed(Context context) {
            SharedPreferences generalCache = getGeneralCache(context);
            final long now = System.currentTimeMillis();
            final long last = generalCache.getLong(KEY_LAST_COMMIT, now);
            // Goes on only if more than 25 hours have passed, or if no time was stored. Example: a
            // stored time of 10:00 yesterday and now 09:00 today gives 23 hours, so the method
            // returns. If the clock moved backward, now - last is negative, and the method also
            // returns.
            if (!(now - last > MIN_INTERVAL || last == now)) {
                return;
            }
            // The dumps run one after another on the same thread. Each one removes or clears only
            // its own keys, so their order matters only where a record call must come first.
            dumpNotificationsToGA(context);
            dumpActivityLaunchToGA(context);
            dumpVipExistenceToGA(context);
            dumpEventsAndAccountsInfoToGA(context);
            dumpEventLocationToGA(context);
            dumpLaunchMenuItemToGA(context, MenuOption.Setting);
            dumpLaunchMenuItemToGA(context, MenuOption.Tutorial);
            dumpLaunchMenuItemToGA(context, MenuOption.UserVoice);
            dumpWidgetAdjustInfo(context);
            dumpWidgetLayoutSize(context);
            dumpWidgetVisibility(context);
            dumpSettingOptionValue(context, SettingAction.App_Service);
            dumpSettingOptionValue(context, SettingAction.LockScreen_Widget);
            dumpSettingOptionValue(context, SettingAction.Notifications);
            dumpSettingOptionValue(context, SettingAction.Ringtone);
            dumpSettingOptionValue(context, SettingAction.Vibrate);
            dumpSettingOptionValue(context, SettingAction.Location_Reminder);
            dumpSettingOptionValue(context, SettingAction.Traveling_Reminder);
            dumpSettingOptionValue(context, SettingAction.Celebration_Reminder);
            dumpSettingOptionValue(context, SettingAction.About);
            dumpSettingOptionValue(context, SettingAction.Weather);
            // The celebration counts are recorded just before they are dumped, so today's
            // celebrations are included in this upload.
            recordCelebrationEventInfo(context);
            dumpCelebrationEventInfoToGA(context);
            // Likewise, the per-account event counts are rebuilt immediately before they are
            // dumped, which fills the KEY_EVENT_TYPE set for this pass.
            recordEventDataAnalysis(context);
            dumpEventDataAnalysis(context);
            dumpSwipeCountToGA(context);
            Logger.i(">>> All GA data are submitted.");
            // The dumps above run only when the interval has passed since the stored commit time.
            // With no stored time, last defaults to now, so the first run always stores one.
            generalCache.edit()
                    .putLong(KEY_LAST_COMMIT, now)
                    .commit();
        }

        /**
         * Each getter opens one named private preference file. The record and dump methods must
         * use the same getter for a given counter family.
         */
        private SharedPreferences getNotificationCache(Context context) {
            return context.getSharedPreferences(GA_NOTIFICATION, Context.MODE_PRIVATE);
        }

        private SharedPreferences getGeneralCache(Context context) {
            return context.getSharedPreferences(GA_GENERAL, Context.MODE_PRIVATE);
        }

        private SharedPreferences getAccountTypeCache(Context context) {
            return context.getSharedPreferences(GA_ACCOUNT_TYPE, Context.MODE_PRIVATE);
        }

        private SharedPreferences getEventLocationCache(Context context) {
            return context.getSharedPreferences(GA_EVENT_LOCATION, Context.MODE_PRIVATE);
        }

        private SharedPreferences getWidgetTransparencyCache(Context context) {
            return context.getSharedPreferences(GA_WIDGET_TRANSPARENCY, Context.MODE_PRIVATE);
        }

        private SharedPreferences getWidgetCellsSizeCache(Context context) {
            return context.getSharedPreferences(GA_WIDGET_CELLS_SIZE, Context.MODE_PRIVATE);
        }

        private SharedPreferences getSettingOptionCache(Context context) {
            return context.getSharedPreferences(GA_SETTING_OPTION, Context.MODE_PRIVATE);
        }

        /**
         * Sends one Notification/Quantity hit per stored card type, using the type name as label
         * and the count as value. Every value in this file was written by addNotification as an
         * int.
         */
        private void dumpNotificationsToGA(Context context) {
            SharedPreferences sp = getNotificationCache(context);
            Map<String, ?> all = sp.getAll();
            for (Map.Entry<String, ?> entry : all.entrySet()) {
                getTracker(context).send(
                        new HitBuilders.EventBuilder()
                                .setCategory(Category.Notification.name())
                                .setAction(Action.Quantity.name())
                                .setLabel(entry.getKey())
                                .setValue((Integer) entry.getValue())
                                .build());
                Logger.d(">>> Submitting notification: " + entry.getKey() + "/" + entry.getValue());
            }
            // Clearing the file after sending starts the next period at zero. A card type not seen
            // again will not be reported at all.
            sp.edit()
                    .clear()
                    .commit();
        }

        /**
         * Sends the total and the per-source launch counts, and removes each one after it is sent.
         * The per-source keys are read only when the total is positive, so they wait in storage
         * until a period has at least one counted launch.
         */
        private void dumpActivityLaunchToGA(Context context) {
            SharedPreferences sp = getGeneralCache(context);
            final int activityCount = sp.getInt(KEY_ACTIVITY, 0);
            if (activityCount > 0) {
                sendEventReport(context, Category.APP.name(), Action.Activity.name(), "card_deck", activityCount);
                sp.edit()
                        .remove(KEY_ACTIVITY)
                        .commit();
                Logger.d(">>> Submitting activity resume count: " + activityCount);

                // Each source block has the same shape: build the key, send only a positive count,
                // then remove the key.
                String key = new StringBuilder().append("KEY_ACTIVITY_").append(LaunchSource.Launcher.name()).toString();
                int launchCount = sp.getInt(key, 0);
                if (launchCount > 0) {
                    sendEventReport(context, Category.APP.name(), Action.Quantity.name(), LaunchSource.Launcher.name(), launchCount);
                    sp.edit().remove(key).commit();
                    Logger.d(">>> Submitting launch count is from Launcher: " + launchCount);
                }

                key = new StringBuilder().append("KEY_ACTIVITY_").append(LaunchSource.Notification.name()).toString();
                launchCount = sp.getInt(key, 0);
                if (launchCount > 0) {
                    sendEventReport(context, Category.APP.name(), Action.Quantity.name(), LaunchSource.Notification.name(), launchCount);
                    sp.edit().remove(key).commit();
                    Logger.d(">>> Submitting launch count is from Notification: " + launchCount);
                }

                key = new StringBuilder().append("KEY_ACTIVITY_").append(LaunchSource.Recent_APPs_Key.name()).toString();
                launchCount = sp.getInt(key, 0);
                if (launchCount > 0) {
                    sendEventReport(context, Category.APP.name(), Action.Quantity.name(), LaunchSource.Recent_APPs_Key.name(), launchCount);
                    sp.edit().remove(key).commit();
                    Logger.d(">>> Submitting launch count is from recent apps button: " + launchCount);
                }

                key = new StringBuilder().append("KEY_ACTIVITY_").append(LaunchSource.Widget.name()).toString();
                launchCount = sp.getInt(key, 0);
                if (launchCount > 0) {
                    sendEventReport(context, Category.APP.name(), Action.Quantity.name(), LaunchSource.Widget.name(), launchCount);
                    sp.edit().remove(key).commit();
                    Logger.d(">>> Submitting launch count is from Widget: " + launchCount);
                }
            }
        }

        /**
         * Builds the tracker from the application context on first use. It is synchronized so that
         * callers racing on the same instance create at most one tracker.
         */
        private synchronized Tracker getTracker(Context context) {
            if (null == tracker) {
                tracker = GoogleAnalytics
                        .getInstance(context.getApplicationContext())
                        .newTracker(trackerXml);
            }
            return tracker;
        }

        /**
         * Always sends exactly one hit, labelled "existing" or "missing". The flag is never
         * removed, so the last stored snapshot is reported again on every upload, and it is
         * "missing" until setVipExistence has run.
         */
        private void dumpVipExistenceToGA(Context context) {
            boolean existence = getGeneralCache(context).getBoolean(KEY_VIP_EXISTENCE, false);
            getTracker(context).send(
                    new HitBuilders.EventBuilder()
                            .setCategory(Category.VIP.name())
                            .setAction(Action.Quantity.name())
                            .setLabel(existence ? "existing" : "missing")
                            .build());
            Logger.d(">>> Submitting VIP existence: " + existence);
        }

        /**
         * Stores the result of ContactUtils.hasAnyVIP, overwriting the previous flag.
         */
        @Override
        public void setVipExistence(Context context) {
            Logger.d("Setting vip existence");
            getGeneralCache(context)
                    .edit()
                    .putBoolean(KEY_VIP_EXISTENCE, ContactUtils.hasAnyVIP(context))
                    .commit();
        }

        /**
         * Asks CalendarManager to group event counts by account type for the window from today's
         * midnight to eight days later. Each count is added to that type's running total in the
         * account-type cache, and the totals grow until dumpEventsAndAccountsInfoToGA clears them.
         */
        @Override
        public void recordAccountType(Context context) {
            // withMillisOfDay(0) gives midnight of today in the default time zone, so the window
            // starts at the beginning of the day.
            DateTime startTime = DateTime.now().withMillisOfDay(0);
            HashMap<String, Integer> accountMap = CalendarManager.getInstance(context).clusterAccountType(startTime.getMillis(), startTime.plusDays(8).getMillis());
            Logger.d(">> Account type statistics: " + accountMap.toString());
            if (!accountMap.isEmpty()) {
                SharedPreferences accountTypeCache = getAccountTypeCache(context);
                for (Map.Entry<String, Integer> entry : accountMap.entrySet()) {
                    String accountType = entry.getKey();
                    int eventsCount = entry.getValue();
                    accountTypeCache.edit()
                            .putInt(accountType, accountTypeCache.getInt(accountType, 0) + eventsCount)
                            .commit();
                }
            }
        }

        /**
         * Key names in the event-location cache. The *_WITH_SUPPORTED_ONLY entries are tallied
         * only when the system language is English or Chinese.
         */
        private enum EventLocation {
            EMPTY_LOCATION,
            NOT_EMPTY_LOCATION,
            EMPTY_LOCATION_WITH_SUPPORTED_ONLY,
            NOT_EMPTY_LOCATION_WITH_SUPPORTED_ONLY,
            ADDRESS_WITH_SUPPORTED_ONLY,
            NOT_ADDRESS_WITH_SUPPORTED_ONLY
        }

        /**
         * Counts today's ordinary events by whether they have a location and, for supported
         * languages, by whether that location looks like an address. The counts overwrite the
         * cache instead of adding to it, so only the latest snapshot is uploaded.
         */
        @Override
        public void recordEventLocationType(Context context) {
            DateTime startTime = DateTime.now().withMillisOfDay(0);
            long todayStart = startTime.getMillis();
            long tommorowStart = startTime.plusDays(1).getMillis();
            ContentValues condition = new ContentValues();
            condition.put(CalendarContract.Events.DTSTART, todayStart);
            condition.put(CalendarContract.Events.DTEND, tommorowStart);
            List<Event> events = CalendarManager.getInstance(context).findEvents(condition);
            long emptyLocationCount = 0;
            long notEmptyLocationCount = 0;
            long emptyLocationSupportedOnlyCount = 0;
            long notEmptyLocationSupportedOnlyCount = 0;
            long addressSupportedOnlyCount = 0;
            long notAddressSupportedOnlyCount = 0;
            String systemLanguage = Locale.getDefault().getLanguage();
            // Locale.getDefault().getLanguage() returns the bare language code, so both "en" and
            // "zh" match whatever region or script is attached to them.
            boolean isSupportedLanguage = systemLanguage.equals("en") || systemLanguage.equals("zh");
            for (Event event : events) {
                // Celebration events are skipped. Both bounds are inclusive, so an event that
                // starts exactly at tomorrow's midnight is counted as well.
                if (event.celebrationType == CelebrationType.Non && todayStart <= event.time.getStartMillis() && event.time.getStartMillis() <= tommorowStart) {
                    if (TextUtils.isEmpty(event.location)) {
                        emptyLocationCount++;
                        if (isSupportedLanguage) {
                            emptyLocationSupportedOnlyCount++;
                        }
                    } else {
                        notEmptyLocationCount++;
                        if (isSupportedLanguage) {
                            notEmptyLocationSupportedOnlyCount++;
                            boolean isAddress = LocationUtils.isProbablyAddress(event.location);
                            if (isAddress) {
                                addressSupportedOnlyCount++;
                            } else {
                                notAddressSupportedOnlyCount++;
                            }
                        }
                    }
                }
            }
            // -1 marks the supported-only counts as not applicable. The dump side reads that value
            // and skips those hits, instead of reporting a real zero.
            if (!isSupportedLanguage) {
                emptyLocationSupportedOnlyCount = -1;
                notEmptyLocationSupportedOnlyCount = -1;
                addressSupportedOnlyCount = -1;
                notAddressSupportedOnlyCount = -1;
            }
            getEventLocationCache(context)
                    .edit()
                    .putLong(EventLocation.EMPTY_LOCATION.name(), emptyLocationCount)
                    .putLong(EventLocation.NOT_EMPTY_LOCATION.name(), notEmptyLocationCount)
                    .putLong(EventLocation.EMPTY_LOCATION_WITH_SUPPORTED_ONLY.name(), emptyLocationSupportedOnlyCount)
                    .putLong(EventLocation.NOT_EMPTY_LOCATION_WITH_SUPPORTED_ONLY.name(), notEmptyLocationSupportedOnlyCount)
                    .putLong(EventLocation.ADDRESS_WITH_SUPPORTED_ONLY.name(), addressSupportedOnlyCount)
                    .putLong(EventLocation.NOT_ADDRESS_WITH_SUPPORTED_ONLY.name(), notAddressSupportedOnlyCount)
                    .commit();
        }

        /**
         * Sends the two all-language counts every time, with 0 when nothing is stored. The
         * supported-language pairs are sent only when both of their values are something other
         * than -1, and the stored default is also -1.
         */
        private void dumpEventLocationToGA(Context context) {
            SharedPreferences sp = getEventLocationCache(context);
            long emptyLocation = sp.getLong(EventLocation.EMPTY_LOCATION.name(),
                    0);
            long notEmptyLocation = sp.getLong(EventLocation.NOT_EMPTY_LOCATION.name(),
                    0);
            long emptyLocationSupportedOnly = sp.getLong(EventLocation.EMPTY_LOCATION_WITH_SUPPORTED_ONLY.name(),
                    -1);
            long notEmptyLocationSupportedOnly = sp.getLong(EventLocation.NOT_EMPTY_LOCATION_WITH_SUPPORTED_ONLY.name(),
                    -1);
            long addressSupportedOnly = sp.getLong(EventLocation.ADDRESS_WITH_SUPPORTED_ONLY.name(),
                    -1);
            long notAddressSupportedOnly = sp.getLong(EventLocation.NOT_ADDRESS_WITH_SUPPORTED_ONLY.name(),
                    -1);
            sendEventReport(context, Category.Event.name(), Action.Location_All_Language.name(), EventLocation.EMPTY_LOCATION.name(), emptyLocation);
            sendEventReport(context, Category.Event.name(), Action.Location_All_Language.name(), EventLocation.NOT_EMPTY_LOCATION.name(), notEmptyLocation);
            if (emptyLocationSupportedOnly != -1 && notEmptyLocationSupportedOnly != -1) {
                sendEventReport(context, Category.Event.name(), Action.Location_Supported_Language.name(), EventLocation.EMPTY_LOCATION_WITH_SUPPORTED_ONLY.name(), emptyLocationSupportedOnly);
                sendEventReport(context, Category.Event.name(), Action.Location_Supported_Language.name(), EventLocation.NOT_EMPTY_LOCATION_WITH_SUPPORTED_ONLY.name(), notEmptyLocationSupportedOnly);
            }
            if (addressSupportedOnly != -1 && notAddressSupportedOnly != -1) {
                sendEventReport(context, Category.Event.name(), Action.Address_Supported_Language.name(), EventLocation.ADDRESS_WITH_SUPPORTED_ONLY.name(), addressSupportedOnly);
                sendEventReport(context, Category.Event.name(), Action.Address_Supported_Language.name(), EventLocation.NOT_ADDRESS_WITH_SUPPORTED_ONLY.name(), notAddressSupportedOnly);
            }
            // The whole file is cleared, so missing keys read as 0 and -1 until
            // recordEventLocationType writes a new snapshot.
            sp.edit()
                    .clear()
                    .commit();
            Logger.d("EventLocationToGA emptyValue=" + emptyLocation + "  notEmptyValue=" + notEmptyLocation);
            Logger.d("EventLocationToGA emptyValueWithSupported=" + emptyLocationSupportedOnly + "  notEmptyValueWithSupported=" + notEmptyLocationSupportedOnly);
            Logger.d("EventLocationToGA addressValueWithSupported=" + addressSupportedOnly + "  notAddressValueWithSupported=" + notAddressSupportedOnly);
        }

        /**
         * Puts a count into a fixed bucket label. Examples: 0 or any negative count gives "0", 26
         * gives "26~50", 200 gives "151~200" and 201 gives "200+".
         */
        private String clusteringCountToGroup(long countValue) {
            String countGroup = "0";
            if (countValue > 0 && countValue <= 25) {
                countGroup = "1~25";
            } else if (countValue > 25 && countValue <= 50) {
                countGroup = "26~50";
            } else if (countValue > 50 && countValue <= 75) {
                countGroup = "51~75";
            } else if (countValue > 75 && countValue <= 100) {
                countGroup = "76~100";
            } else if (countValue > 100 && countValue <= 150) {
                countGroup = "101~150";
            } else if (countValue > 150 && countValue <= 200) {
                countGroup = "151~200";
            } else if (countValue > 200) {
                countGroup = "200+";
            }
            return countGroup;
        }

        /**
         * Replaces each "com.", "android." and ".auth.login" occurrence with EMPTY, anywhere in
         * the string and in that order, to shorten the account type used in labels.
         */
        private String filterAccountType(String accountType) {
            return accountType.replace("com.", EMPTY).replace("android.", EMPTY)
                    .replace(".auth.login", EMPTY);
        }

        /**
         * For each stored account type it sends a Type hit with the raw total, and a Level hit
         * whose label adds the bucket from clusteringCountToGroup. It then sends one TypeRank hit
         * listing the types from highest to lowest total and clears the account-type cache.
         */
        private void dumpEventsAndAccountsInfoToGA(Context context) {
            SharedPreferences accountTypeCache = getAccountTypeCache(context);
            Map<String, ?> all = accountTypeCache.getAll();
            for (Iterator<? extends Map.Entry<String, ?>> iter = all.entrySet().iterator(); iter.hasNext(); ) {
                // The cast is needed because the iterator's element type is a wildcard. Every
                // value in this file was written with putInt, so the Integer cast holds.
                Map.Entry<String, ?> entry = (Map.Entry<String, ?>) iter.next();
                int value = (Integer) entry.getValue();
                getTracker(context).send(
                        new HitBuilders.EventBuilder()
                                .setCategory(Category.Event.name())
                                .setAction(Action.Type.name())
                                .setLabel(entry.getKey())
                                .setValue(value)
                                .build());
                Logger.d(">>> Submitting type info: " + entry.getKey() + "/" + value);
                getTracker(context).send(
                        new HitBuilders.EventBuilder()
                                .setCategory(Category.Event.name())
                                .setAction(Action.Level.name())
                                .setLabel(entry.getKey().concat("_").concat(clusteringCountToGroup(value)))
                                .setValue(value)
                                .build());
                Logger.d(">>> Submitting level info: " + entry.getKey().concat("_").concat(clusteringCountToGroup(value)) + "/" + value);
            }
            Logger.d(">> Before sortting: " + all.toString());
            // The entries are copied into a list because a map has no order to sort. The
            // comparator compares rhs to lhs, so the largest total comes first.
            List<Map.Entry<String, ?>> list = new ArrayList<Map.Entry<String, ?>>(all.entrySet());
            Collections.sort(list, new Comparator<Map.Entry<String, ?>>() {
                public int compare(java.util.Map.Entry<String, ?> lhs, java.util.Map.Entry<String, ?> rhs) {
                    return ((Integer) rhs.getValue()).compareTo((Integer) lhs.getValue());
                }
            });
            Logger.d(">> After sortting: " + list.toString());
            // isMax is true only for the first entry, so " > " goes between names and never before
            // the first one. For example, totals a=3 and b=7 produce the filtered b, then " > ",
            // then the filtered a.
            boolean isMax = true;
            StringBuilder builder = new StringBuilder();
            for (Map.Entry<String, ?> entry : list) {
                if (!isMax) {
                    builder.append(" > ");
                } else {
                    isMax = false;
                }
                builder.append(filterAccountType(entry.getKey()));
            }
            Logger.d(">> Ranking: " + builder.toString());
            // The ranking hit is sent even when the cache was empty, with the builder's content as
            // its label and no value.
            getTracker(context).send(
                    new HitBuilders.EventBuilder()
                            .setCategory(Category.Event.name())
                            .setAction(Action.TypeRank.name())
                            .setLabel(builder.toString())
                            .build());
            accountTypeCache.edit()
                    .clear()
                    .commit();
        }

        /**
         * Clicks for each menu option accumulate under that option's name in the general cache
         * until dumpLaunchMenuItemToGA sends and removes them.
         */
        @Override
        public void recordMenuItemClick(Context context, MenuOption menuOption) {
            SharedPreferences sp = getGeneralCache(context);
            int launchCount = sp.getInt(menuOption.name(), 0);
            sp.edit()
                    .putInt(menuOption.name(), (launchCount + 1))
                    .commit();
        }

        /**
         * Sends a Menu/Click hit only for a positive count, then removes the key, so an option
         * with no clicks in a period sends nothing.
         */
        private void dumpLaunchMenuItemToGA(Context context, MenuOption item) {
            SharedPreferences sp = getGeneralCache(context);
            final int launchCount = sp.getInt(item.name(), 0);
            if (launchCount > 0) {
                getTracker(context).send(
                        new HitBuilders.EventBuilder()
                                .setCategory(Category.Menu.name())
                                .setAction(Action.Click.name())
                                .setLabel(item.name())
                                .setValue(launchCount)
                                .build());
                sp.edit()
                        .remove(item.name())
                        .commit();
                Logger.d(">>> Submitting launch " + item.name() + " count: " + launchCount);
            }
        }

        /**
         * Four buckets of width 25, checked against the transparency value in
         * recordWidgetAdjustInfo.
         */
        private enum Transparency {
            Deep_Transparent,
            Median_Transparent,
            Light_Transparent,
            Slight_Transparent
        }

        /**
         * Adds to the edit counter and to one counter per transparency bucket. Examples: 25 or
         * less gives Deep, 60 gives Light (between 51 and 75), and 100 gives Slight. Values below
         * zero also fall to Deep.
         */
        @Override
        public void recordWidgetAdjustInfo(Context context, int transparentValue) {
            SharedPreferences sp = getGeneralCache(context);
            int adjustCount = sp.getInt(KEY_EDIT_WIDGET, 0);
            sp.edit()
                    .putInt(KEY_EDIT_WIDGET, ++adjustCount)
                    .commit();
            Logger.d(">> Adjust widget count: " + adjustCount);
            int scope = 25;
            Transparency level = Transparency.Deep_Transparent;
            if (transparentValue > scope && transparentValue <= 2 * scope)
                level = Transparency.Median_Transparent;
            else if (transparentValue > 2 * scope && transparentValue <= 3 * scope)
                level = Transparency.Light_Transparent;
            else if (transparentValue > 3 * scope)
                level = Transparency.Slight_Transparent;
            sp = getWidgetTransparencyCache(context);
            int count = sp.getInt(level.name(), 0);
            sp.edit()
                    .putInt(level.name(), ++count)
                    .commit();
            Logger.d(">> Adjust widget transparency level to " + level.name());
        }

        /**
         * Sends the total edit count when it is positive and removes it. It then sends one
         * Transparency hit per bucket that was counted and clears the transparency file.
         */
        private void dumpWidgetAdjustInfo(Context context) {
            SharedPreferences sp = getGeneralCache(context);
            final int transparencyCount = sp.getInt(KEY_EDIT_WIDGET, 0);
            if (transparencyCount > 0) {
                getTracker(context).send(
                        new HitBuilders.EventBuilder()
                                .setCategory(Category.Widget.name())
                                .setAction(Action.Activity.name())
                                .setLabel("widget_transparency")
                                .setValue(transparencyCount)
                                .build());
                sp.edit()
                        .remove(KEY_EDIT_WIDGET)
                        .commit();
                Logger.d(">>> Submitting editing widget count: " + transparencyCount);
            }
            sp = getWidgetTransparencyCache(context);
            Map<String, ?> all = sp.getAll();
            for (Map.Entry<String, ?> entry : all.entrySet()) {
                getTracker(context).send(
                        new HitBuilders.EventBuilder()
                                .setCategory(Category.Widget.name())
                                .setAction(Action.Transparency.name())
                                .setLabel(entry.getKey())
                                .setValue((Integer) entry.getValue())
                                .build());
                Logger.d(">>> Submitting widget adjust info: " + entry.getKey() + "/" + entry.getValue());
            }
            sp.edit()
                    .clear()
                    .commit();
        }

        /**
         * Maps each placed widget id to half its display unit count, rounded up. (n + 1) / 2 in
         * integer arithmetic turns 5 into 3, 4 into 2 and 0 into 0.
         */
        private SparseIntArray getWidgetsLayoutCellCount(Context context) {
            SparseIntArray widgetArray = new SparseIntArray();
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            int[] widgetIds = widgetManager.getAppWidgetIds(
                    new ComponentName(context, WhatsNextWidgetProvider.class)
            );
            // getAppWidgetIds is checked for null so that the method returns an empty array rather
            // than failing.
            if (widgetIds != null) {
                for (int widgetId : widgetIds) {
                    int countingValue = WhatsNextWidgetProvider.getCardListDisplayUnitCount(context, widgetId);
                    countingValue = (countingValue + 1) / 2;
                    widgetArray.put(widgetId, countingValue);
                }
            }
            return widgetArray;
        }

        /**
         * Reports only widgets whose cell height differs from the last recorded one. History is
         * keyed by the widget id as a string and defaults to 0, so a new widget always counts as
         * changed. Example: current {7:2, 9:3} with history {7:2} sends one "3 Cells" hit with
         * value 1.
         */
        private void dumpWidgetLayoutSize(Context context) {
            SparseIntArray currentWidgets = getWidgetsLayoutCellCount(context);
            SharedPreferences sp = getWidgetCellsSizeCache(context);
            SparseIntArray differences = new SparseIntArray();
            for (int i = 0; i < currentWidgets.size(); i++) {
                int widgetId = currentWidgets.keyAt(i);
                int widgetCellValue = currentWidgets.valueAt(i);
                int widgetCellValueInHistory = sp.getInt(String.valueOf(widgetId), 0);
                if (widgetCellValue != widgetCellValueInHistory) {
                    differences.put(widgetId, widgetCellValue);
                }
            }
            // Changed widgets are grouped by height, so several widgets resized to the same height
            // produce one hit whose value is their number.
            if (differences.size() > 0) {
                SparseIntArray differenceCollection = new SparseIntArray();
                for (int i = 0; i < differences.size(); i++) {
                    int cellHeight = (int) differences.valueAt(i);
                    int count = differenceCollection.get(cellHeight, 0);
                    differenceCollection.put(cellHeight, ++count);
                }
                for (int j = 0; j < differenceCollection.size(); j++) {
                    int cellHeight = (int) differenceCollection.keyAt(j);
                    int count = (int) differenceCollection.valueAt(j);
                    getTracker(context).send(
                            new HitBuilders.EventBuilder()
                                    .setCategory(Category.Widget.name())
                                    .setAction(Action.Resize.name())
                                    .setLabel(cellHeight + " Cells")
                                    .setValue(count)
                                    .build());
                    Logger.d(">>> Submitting widget cells height: " + cellHeight + ", count: " + count);
                }
            }
            // The size check also catches widgets that were removed, since a removed widget adds
            // no entry to differences. The history is then rewritten so it matches exactly the
            // widgets placed now.
            if (differences.size() > 0 || currentWidgets.size() != sp.getAll().size()) {
                sp.edit().clear().commit();
                for (int i = 0; i < currentWidgets.size(); i++) {
                    String widgetId = String.valueOf(currentWidgets.keyAt(i));
                    int widgetCellValue = currentWidgets.valueAt(i);
                    sp.edit().putInt(widgetId, widgetCellValue).commit();
                }
                Logger.d(">> Update SP data: " + sp.getAll());
            }
        }

        /**
         * Traveling-reminder choices. valueOf(boolean) maps true to All_Events, and its names form
         * the key suffixes in the setting-option cache.
         */
        private enum TimeZoneOption {
            Current_TimeZone_Only,
            All_Events;

            static TimeZoneOption valueOf(boolean isAllTimeZone) {
                return isAllTimeZone ? All_Events : Current_TimeZone_Only;
            }
        }

        /**
         * Suffix names for on/off settings. Because no toString override exists, the dump side's
         * string concatenation of a constant yields the same text as the record side's name().
         */
        private enum SwitchState {
            Enable,
            Disable;

            static SwitchState valueOf(boolean isEnable) {
                return isEnable ? Enable : Disable;
            }
        }

        /**
         * Maps the stored weather preference number to a label: 1 gives Only_Weather_Changes, 2
         * gives Never, and any other value gives Always.
         */
        private enum WeatherOption {
            Always,
            Only_Weather_Changes,
            Never;

            static WeatherOption valueOf(int value) {
                WeatherOption option = Always;
                switch (value) {
                    case 1:
                        option = Only_Weather_Changes;
                        break;
                    case 2:
                        option = Never;
                        break;
                }
                return option;
            }
        }

        /**
         * Three settings (App_Service, About and Weather) keep a plain counter under their name.
         * The others read the setting's current state and count under the name plus a state
         * suffix. For example, a Vibrate change made while vibration is on adds 1 to
         * "Vibrate_Enable".
         */
        @Override
        public void recordSettingOptionFlag(final Context context, final SettingAction settingAction) {
            SharedPreferences sp = getSettingOptionCache(context);
            String key = settingAction.name();
            int SPValue;
            int SPValue2;
            switch (settingAction) {
                case App_Service:
                    SPValue = sp.getInt(settingAction.name(), 0);
                    sp.edit()
                            .putInt(key, (++SPValue))
                            .commit();
                    Logger.d(">> Load AppService Sp value: " + SPValue);
                    break;
                case About:
                    SPValue = sp.getInt(settingAction.name(), 0);
                    sp.edit()
                            .putInt(key, (++SPValue))
                            .commit();
                    Logger.d(">> Load About Sp value: " + SPValue);
                    break;
                case Weather:
                    SPValue = sp.getInt(settingAction.name(), 0);
                    sp.edit()
                            .putInt(key, (++SPValue))
                            .commit();
                    Logger.d(">> Load Weather Sp value: " + SPValue);
                    break;
                case Location_Reminder:
                    boolean lsValue = PkgApplication.isLocationEnable(context);
                    key += "_" + SwitchState.valueOf(lsValue).name();
                    SPValue2 = sp.getInt(key, 0);
                    sp.edit()
                            .putInt(key, ++SPValue2)
                            .commit();
                    Logger.d(">> Load Location reminder services: " + lsValue + ", Sp count: " + SPValue2);
                    break;
                case Celebration_Reminder:
                    PreferencesManager.CelebrationOption co = PreferencesManager.getCelebrationSetting(context);
                    key += "_" + co.name();
                    SPValue2 = sp.getInt(key, 0);
                    sp.edit()
                            .putInt(key, ++SPValue2)
                            .commit();
                    Logger.d(">> Load Celebration reminder selection: " + co.name() +
                            ", Sp count:" + SPValue2);
                    break;
                case Ringtone:
                    String spValue = PreferencesManager.getNotificationSound(context);
                    boolean ringtoneValue = !TextUtils.isEmpty(spValue);
                    key += "_" + SwitchState.valueOf(ringtoneValue).name();
                    SPValue2 = sp.getInt(key, 0);
                    sp.edit()
                            .putInt(key, ++SPValue2)
                            .commit();
                    Logger.d(">> Load Ringtone setting: " + ringtoneValue + ", Sp count: " + SPValue2);
                    break;
                case Vibrate:
                    boolean isVibrateEnable = PreferencesManager.getNotificationVibrate(context);
                    key += "_" + SwitchState.valueOf(isVibrateEnable).name();
                    SPValue2 = sp.getInt(key, 0);
                    sp.edit()
                            .putInt(key, ++SPValue2)
                            .commit();
                    Logger.d(">> Load Vibrate setting: " + isVibrateEnable + ", Sp value: " + SPValue2);
                    break;
                case Notifications:
                    boolean isNotificationEnable = PreferencesManager.getNotificationEnable(context);
                    key += "_" + SwitchState.valueOf(isNotificationEnable).name();
                    SPValue2 = sp.getInt(key, 0);
                    sp.edit()
                            .putInt(key, ++SPValue2)
                            .commit();
                    Logger.d(">> Load Notification setting: " + isNotificationEnable + ", Sp count: " + SPValue2);
                    break;
                case LockScreen_Widget:
                    // A value missing from system settings defaults to 1, so this switch counts as
                    // enabled unless it is explicitly set to something else.
                    boolean isNotificationOptionEnable = 1 == Settings.System.getInt(context.getContentResolver(), "asus_lockscreen_whatsnext", 1);
                    key += "_" + SwitchState.valueOf(isNotificationOptionEnable).name();
                    SPValue2 = sp.getInt(key, 0);
                    sp.edit()
                            .putInt(key, ++SPValue2)
                            .commit();
                    Logger.d(">> Load LockScreen Widget setting: " + isNotificationOptionEnable + ", Sp count: " + SPValue2);
                    break;
                case Traveling_Reminder:
                    boolean isTimezoneOptionEnable = PreferencesManager.isTravelingRemindAllTimeZone(context);
                    TimeZoneOption tz = TimeZoneOption.valueOf(isTimezoneOptionEnable);
                    key += "_" + tz.name();
                    SPValue2 = sp.getInt(key, 0);
                    sp.edit()
                            .putInt(key, ++SPValue2)
                            .commit();
                    Logger.d(">> Load Traveling Notification setting: " + tz + ", Sp count: " + SPValue2);
                    break;
            }
        }

        /**
         * Writes 0 instead of removing the keys. This difference matters: a key that was never
         * written reads as -1 on the dump side, while a zeroed key reads 0.
         */
        private void clearCountCacheByKey(SharedPreferences sp, String... keys) {
            if (keys != null) {
                for (String key : keys) {
                    sp.edit()
                            .putInt(key, 0)
                            .commit();
                }
            }
        }

        /**
         * True when either state was counted since the last reset, or when neither key has ever
         * been written. After clearCountCacheByKey both keys read 0, so nothing is uploaded until
         * a new change is recorded.
         */
        private boolean isUpload(int enableValue, int visibleValue) {
            return enableValue > 0 || visibleValue > 0 || (enableValue == -1 && visibleValue == -1);
        }

        /**
         * Reports the current state of a setting, not how often it changed. The exception is
         * About, which sends its click count. A value of -1 passed to sendEventReport makes the
         * hit carry no value.
         */
        private void dumpSettingOptionValue(Context context, SettingAction settingAction) {
            SharedPreferences sp = getSettingOptionCache(context);
            String key = settingAction.name();
            int enableValue;
            int disableValue;
            switch (settingAction) {
                case App_Service:
                    // A default of -1 together with a check for non-zero means an App_Service key
                    // that was never written still uploads the service state once. A zeroed key
                    // skips the upload.
                    enableValue = sp.getInt(settingAction.name(), -1);
                    if (0 != enableValue) {
                        boolean isSettingServiceEnable = PkgApplication.isEnable(context);
                        String serviceKey = SwitchState.valueOf(isSettingServiceEnable).name();
                        sendEventReport(context, Category.Setting.name(), settingAction.name(), serviceKey, -1);
                        Logger.d(">>> Submitting Service state: " + serviceKey);
                        clearCountCacheByKey(sp, settingAction.name());
                    }
                    break;
                case About:
                    enableValue = sp.getInt(settingAction.name(), 0);
                    if (enableValue > 0) {
                        sendEventReport(context, Category.Setting.name(), Action.Click.name(), settingAction.name(), enableValue);
                        Logger.d(">>> Submitting About is clicked count: " + enableValue);
                        clearCountCacheByKey(sp, settingAction.name());
                    }
                    break;
                case Weather:
                    enableValue = sp.getInt(settingAction.name(), -1);
                    if (0 != enableValue) {
                        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
                        // The preference key and its default come from string resources.
                        // Integer.parseInt throws NumberFormatException if the stored string is
                        // not a number.
                        String showWeatherKey = context.getString(2131165365);
                        String showWeatherDef = context.getString(2131165366);
                        int showWeatherValue = Integer.parseInt(SP.getString(showWeatherKey, showWeatherDef));
                        WeatherOption wo = WeatherOption.valueOf(showWeatherValue);
                        sendEventReport(context, Category.Setting.name(), settingAction.name(), wo.name(), -1);
                        Logger.d(">>> Submitting Weather setting: " + wo.name());
                        clearCountCacheByKey(sp, settingAction.name());
                    }
                    break;
                case Location_Reminder:
                    // These keys must match the ones recordSettingOptionFlag builds, namely the
                    // setting name, an underscore and the SwitchState name.
                    enableValue = sp.getInt(key + "_" + SwitchState.Enable, -1);
                    disableValue = sp.getInt(key + "_" + SwitchState.Disable, -1);
                    if (isUpload(enableValue, disableValue)) {
                        boolean isLocationSettingEnable = PkgApplication.isLocationEnable(context);
                        String locationKey = SwitchState.valueOf(isLocationSettingEnable).name();
                        sendEventReport(context, Category.Setting.name(), settingAction.name(), locationKey, -1);
                        Logger.d(">>> Submitting Location Service state: " + locationKey);
                        clearCountCacheByKey(sp, key + "_" + SwitchState.Enable, key + "_" + SwitchState.Disable);
                    }
                    break;
                case Celebration_Reminder:
                    // The two counters checked are the ones whose suffixes are the VIP_Contacts
                    // and All_Contacts option names. The hit itself reports whichever option is
                    // set now.
                    String vipKey = key + "_" + PreferencesManager.CelebrationOption.VIP_Contacts.name();
                    String allCountsKey = key + "_" + PreferencesManager.CelebrationOption.All_Contacts.name();
                    enableValue = sp.getInt(vipKey, -1);
                    disableValue = sp.getInt(allCountsKey, -1);
                    if (isUpload(enableValue, disableValue)) {
                        PreferencesManager.CelebrationOption celebrationOption = PreferencesManager.getCelebrationSetting(context);
                        sendEventReport(context, Category.Setting.name(), settingAction.name(), celebrationOption.name(), -1);
                        Logger.d(">>> Submitting Celebration setting: " + celebrationOption.name());
                        clearCountCacheByKey(sp, vipKey, allCountsKey);
                    }
                    break;
                case Ringtone:
                    enableValue = sp.getInt(key + "_" + SwitchState.Enable, -1);
                    disableValue = sp.getInt(key + "_" + SwitchState.Disable, -1);
                    if (isUpload(enableValue, disableValue)) {
                        String ringtoneUri = PreferencesManager.getNotificationSound(context);
                        boolean ringtoneSelect = !TextUtils.isEmpty(ringtoneUri);
                        String ringtoneKey = SwitchState.valueOf(ringtoneSelect).name();
                        sendEventReport(context, Category.Setting.name(), settingAction.name(), ringtoneKey, -1);
                        Logger.d(">>> Submitting Ringtone setting: " + ringtoneKey);
                        clearCountCacheByKey(sp, key + "_" + SwitchState.Enable, key + "_" + SwitchState.Disable);
                    }
                    break;
                case Vibrate:
                    enableValue = sp.getInt(key + "_" + SwitchState.Enable, -1);
                    disableValue = sp.getInt(key + "_" + SwitchState.Disable, -1);
                    if (isUpload(enableValue, disableValue)) {
                        boolean isVibrateSettingEnable = PreferencesManager.getNotificationVibrate(context);
                        String vibrateKey = SwitchState.valueOf(isVibrateSettingEnable).name();
                        sendEventReport(context, Category.Setting.name(), settingAction.name(), vibrateKey, -1);
                        Logger.d(">>> Submitting Vibrate setting: " + vibrateKey);
                        clearCountCacheByKey(sp, key + "_" + SwitchState.Enable, key + "_" + SwitchState.Disable);
                    }
                    break;
                case Notifications:
                    enableValue = sp.getInt(key + "_" + SwitchState.Enable, -1);
                    disableValue = sp.getInt(key + "_" + SwitchState.Disable, -1);
                    if (isUpload(enableValue, disableValue)) {
                        boolean isNotificationSettingEnable = PreferencesManager.getNotificationEnable(context);
                        String notificationKey = SwitchState.valueOf(isNotificationSettingEnable).name();
                        sendEventReport(context, Category.Setting.name(), settingAction.name(), notificationKey, -1);
                        Logger.d(">>> Submitting Notification setting: " + notificationKey);
                        clearCountCacheByKey(sp, key + "_" + SwitchState.Enable, key + "_" + SwitchState.Disable);
                    }
                    break;
                case LockScreen_Widget:
                    enableValue = sp.getInt(key + "_" + SwitchState.Enable, -1);
                    disableValue = sp.getInt(key + "_" + SwitchState.Disable, -1);
                    if (isUpload(enableValue, disableValue)) {
                        boolean isLockScreenWidgetEnable = 1 == Settings.System.getInt(context.getContentResolver(), "asus_lockscreen_whatsnext", 1);
                        String lockScreenWidgetKey = SwitchState.valueOf(isLockScreenWidgetEnable).name();
                        sendEventReport(context, Category.Setting.name(), settingAction.name(), lockScreenWidgetKey, -1);
                        Logger.d(">>> Submitting LockScreen Widget setting: " + lockScreenWidgetKey);
                        clearCountCacheByKey(sp, key + "_" + SwitchState.Enable, key + "_" + SwitchState.Disable);
                    }
                    break;
                case Traveling_Reminder:
                    // Traveling reminders use TimeZoneOption names as suffixes instead of
                    // SwitchState names, matching the record side.
                    enableValue = sp.getInt(key + "_" + TimeZoneOption.Current_TimeZone_Only.name(), -1);
                    disableValue = sp.getInt(key + "_" + TimeZoneOption.All_Events.name(), -1);
                    if (isUpload(enableValue, disableValue)) {
                        boolean isTravelingRemindAllTimeZone = PreferencesManager.isTravelingRemindAllTimeZone(context);
                        TimeZoneOption tz = TimeZoneOption.valueOf(isTravelingRemindAllTimeZone);
                        sendEventReport(context, Category.Setting.name(), settingAction.name(), tz.name(), -1);
                        Logger.d(">>> Submitting Traveling reminder setting: " + tz.name());
                        clearCountCacheByKey(sp, key + "_" + TimeZoneOption.Current_TimeZone_Only.name(), key + "_" + TimeZoneOption.All_Events.name());
                    }
                    break;
            }
        }

        /**
         * Every dump that goes through here shares one rule: the label is passed as page, and a
         * negative value leaves the hit without a value.
         */
        private void sendEventReport(Context context, String category, String action, String page, long value) {
            HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();
            event.setCategory(category);
            event.setAction(action);
            event.setLabel(page);
            // A negative value means the event carries no value
            if (value >= 0) event.setValue(value);
            getTracker(context).send(event.build());
        }

        /**
         * Counts today's birthdays and anniversaries by what contact details their contact has,
         * adding the counts to eight general-cache totals. Events that carry no raw contact id
         * have one looked up from their event id before the contact query runs.
         */
        @Override
        public void recordCelebrationEventInfo(final Context context) {
            DateTime startTime = DateTime.now().withMillisOfDay(0);
            List<Event> events = CalendarManager.getInstance(context).findCelebrationEvents(startTime.getMillis(), startTime.plusDays(1).getMillis());
            if (!events.isEmpty()) {
                List<Long> rawContactIds = new ArrayList<Long>();
                List<Long> eventIds = new ArrayList<Long>();
                for (Event event : events) {
                    // -1 marks an event without a linked raw contact. Such events are gathered by
                    // event id for the lookup below.
                    if (event.rawContactId != -1) {
                        rawContactIds.add(event.rawContactId);
                    } else {
                        eventIds.add(event.id);
                    }
                }
                // This stays null when every event already has a raw contact id, which is why the
                // lookup loop below checks it.
                LongSparseArray<Long> swappedContactIds = null;
                if (!eventIds.isEmpty()) {
                    swappedContactIds = ContactUtils.getRawContactIds(context, eventIds);
                    // The resolved ids are added to the query list so that
                    // getContactsInfoFromRawContactIds returns details for these contacts as well.
                    for (int i = 0; i < swappedContactIds.size(); i++) {
                        rawContactIds.add(swappedContactIds.valueAt(i));
                    }
                }
                long noneOfBirthday = 0;
                long oneOfBirthday = 0;
                long twoOfBirthday = 0;
                long threeOfBirthday = 0;
                long noneOfAnniversary = 0;
                long oneOfAnniversary = 0;
                long twoOfAnniversary = 0;
                long threeOfAnniversary = 0;
                HashMap<Long, HashMap<String, ContactUtils.ContactInformation>> map = ContactUtils.getContactsInfoFromRawContactIds(context, rawContactIds);
                for (Event event : events) {
                    // Events whose rawContactId is -1 are looked up under the id resolved from
                    // their event id.
                    long lookupId = event.rawContactId;
                    if (lookupId == -1 && swappedContactIds != null) {
                        Long resolvedId = swappedContactIds.get(event.id);
                        if (resolvedId != null) {
                            lookupId = resolvedId;
                        }
                    }
                    HashMap<String, ContactUtils.ContactInformation> contactInfo = map.get(lookupId);
                    switch (event.celebrationType) {
                        case Anniversary:
                            // A contact with no entry, or with an empty one, counts as having
                            // neither detail. A contact whose details include neither PHONE nor
                            // EMAIL increments none of the four counters.
                            if (contactInfo == null || contactInfo.isEmpty()) {
                                noneOfAnniversary++;
                            } else {
                                boolean containsPhone = contactInfo.containsValue(ContactUtils.ContactInformation.PHONE);
                                boolean containsEmail = contactInfo.containsValue(ContactUtils.ContactInformation.EMAIL);
                                if (containsPhone && containsEmail) {
                                    threeOfAnniversary++;
                                } else if (containsPhone) {
                                    oneOfAnniversary++;
                                } else if (containsEmail) {
                                    twoOfAnniversary++;
                                }
                            }
                            break;
                        case Birthday:
                            if (contactInfo == null || contactInfo.isEmpty()) {
                                noneOfBirthday++;
                            } else {
                                boolean containsPhone = contactInfo.containsValue(ContactUtils.ContactInformation.PHONE);
                                boolean containsEmail = contactInfo.containsValue(ContactUtils.ContactInformation.EMAIL);
                                if (containsPhone && containsEmail) {
                                    threeOfBirthday++;
                                } else if (containsPhone) {
                                    oneOfBirthday++;
                                } else if (containsEmail) {
                                    twoOfBirthday++;
                                }
                            }
                            break;
                    }
                }
                // Each total is read, increased and written back, so the counts build up across
                // calls until dumpCelebrationEventInfoToGA removes them.
                SharedPreferences sp = getGeneralCache(context);
                String celebrationType = CelebrationType.Anniversary + "_" + ContactInfo.NONE;
                sp.edit()
                        .putLong(celebrationType, sp.getLong(celebrationType, 0) + noneOfAnniversary)
                        .commit();
                celebrationType = CelebrationType.Anniversary + "_" + ContactInfo.PHONE_ONLY;
                sp.edit()
                        .putLong(celebrationType, sp.getLong(celebrationType, 0) + oneOfAnniversary)
                        .commit();
                celebrationType = CelebrationType.Anniversary + "_" + ContactInfo.EMAIL_ONLY;
                sp.edit()
                        .putLong(celebrationType, sp.getLong(celebrationType, 0) + twoOfAnniversary)
                        .commit();
                celebrationType = CelebrationType.Anniversary + "_" + ContactInfo.PHONE_AND_EMAIL;
                sp.edit()
                        .putLong(celebrationType, sp.getLong(celebrationType, 0) + threeOfAnniversary)
                        .commit();
                celebrationType = CelebrationType.Birthday + "_" + ContactInfo.NONE;
                sp.edit()
                        .putLong(celebrationType, sp.getLong(celebrationType, 0) + noneOfBirthday)
                        .commit();
                celebrationType = CelebrationType.Birthday + "_" + ContactInfo.PHONE_ONLY;
                sp.edit()
                        .putLong(celebrationType, sp.getLong(celebrationType, 0) + oneOfBirthday)
                        .commit();
                celebrationType = CelebrationType.Birthday + "_" + ContactInfo.EMAIL_ONLY;
                sp.edit()
                        .putLong(celebrationType, sp.getLong(celebrationType, 0) + twoOfBirthday)
                        .commit();
                celebrationType = CelebrationType.Birthday + "_" + ContactInfo.PHONE_AND_EMAIL;
                sp.edit()
                        .putLong(celebrationType, sp.getLong(celebrationType, 0) + threeOfBirthday)
                        .commit();
            }
        }

        /**
         * Reads the eight accumulated celebration totals. If any of them is non-zero it sends all
         * eight, zeros included, and removes each key right after sending it.
         */
        private void dumpCelebrationEventInfoToGA(Context context) {
            SharedPreferences sp = getGeneralCache(context);
            String key = CelebrationType.Anniversary + "_" + ContactInfo.NONE;
            long noneOfAnniversary = sp.getLong(key, 0);
            key = CelebrationType.Anniversary + "_" + ContactInfo.PHONE_ONLY;
            long oneOfAnniversary = sp.getLong(key, 0);
            key = CelebrationType.Anniversary + "_" + ContactInfo.EMAIL_ONLY;
            long twoOfAnniversary = sp.getLong(key, 0);
            key = CelebrationType.Anniversary + "_" + ContactInfo.PHONE_AND_EMAIL;
            long threeOfAnniversary = sp.getLong(key, 0);
            key = CelebrationType.Birthday + "_" + ContactInfo.NONE;
            long noneOfBirthday = sp.getLong(key, 0);
            key = CelebrationType.Birthday + "_" + ContactInfo.PHONE_ONLY;
            long oneOfBirthday = sp.getLong(key, 0);
            key = CelebrationType.Birthday + "_" + ContactInfo.EMAIL_ONLY;
            long twoOfBirthday = sp.getLong(key, 0);
            key = CelebrationType.Birthday + "_" + ContactInfo.PHONE_AND_EMAIL;
            long threeOfBirthday = sp.getLong(key, 0);
            // When all eight totals are zero nothing is sent and nothing is removed.
            if (noneOfAnniversary != 0 || oneOfAnniversary != 0 || twoOfAnniversary != 0 || threeOfAnniversary != 0 || noneOfBirthday != 0 || oneOfBirthday != 0 || twoOfBirthday != 0 || threeOfBirthday != 0) {
                key = CelebrationType.Anniversary + "_" + ContactInfo.NONE;
                sendEventReport(context, Category.Event.name(), Action.Contain_Contact_Info.name(), key, noneOfAnniversary);
                sp.edit()
                        .remove(key)
                        .commit();
                Logger.d(">>> Submitting celebrations info: " + key + ", count: " + noneOfAnniversary);
                key = CelebrationType.Anniversary + "_" + ContactInfo.PHONE_ONLY;
                sendEventReport(context, Category.Event.name(), Action.Contain_Contact_Info.name(), key, oneOfAnniversary);
                sp.edit()
                        .remove(key)
                        .commit();
                Logger.d(">>> Submitting celebrations info: " + key + ", count: " + oneOfAnniversary);
                key = CelebrationType.Anniversary + "_" + ContactInfo.EMAIL_ONLY;
                sendEventReport(context, Category.Event.name(), Action.Contain_Contact_Info.name(), key, twoOfAnniversary);
                sp.edit()
                        .remove(key)
                        .commit();
                Logger.d(">>> Submitting celebrations info: " + key + ", count: " + twoOfAnniversary);
                key = CelebrationType.Anniversary + "_" + ContactInfo.PHONE_AND_EMAIL;
                sendEventReport(context, Category.Event.name(), Action.Contain_Contact_Info.name(), key, threeOfAnniversary);
                sp.edit()
                        .remove(key)
                        .commit();
                Logger.d(">>> Submitting celebrations info: " + key + ", count: " + threeOfAnniversary);

                key = CelebrationType.Birthday + "_" + ContactInfo.NONE;
                sendEventReport(context, Category.Event.name(), Action.Contain_Contact_Info.name(), key, noneOfBirthday);
                sp.edit()
                        .remove(key)
                        .commit();
                Logger.d(">>> Submitting celebrations info: " + key + ", count: " + noneOfBirthday);
                key = CelebrationType.Birthday + "_" + ContactInfo.PHONE_ONLY;
                sendEventReport(context, Category.Event.name(), Action.Contain_Contact_Info.name(), key, oneOfBirthday);
                sp.edit()
                        .remove(key)
                        .commit();
                Logger.d(">>> Submitting celebrations info: " + key + ", count: " + oneOfBirthday);
                key = CelebrationType.Birthday + "_" + ContactInfo.EMAIL_ONLY;
                sendEventReport(context, Category.Event.name(), Action.Contain_Contact_Info.name(), key, twoOfBirthday);
                sp.edit()
                        .remove(key)
                        .commit();
                Logger.d(">>> Submitting celebrations info: " + key + ", count: " + twoOfBirthday);
                key = CelebrationType.Birthday + "_" + ContactInfo.PHONE_AND_EMAIL;
                sendEventReport(context, Category.Event.name(), Action.Contain_Contact_Info.name(), key, threeOfBirthday);
                sp.edit()
                        .remove(key)
                        .commit();
                Logger.d(">>> Submitting celebrations info: " + key + ", count: " + threeOfBirthday);
            }
        }

        /**
         * Groups the events of the eight days starting today by filtered account type and by kind:
         * ordinary, anniversary or birthday. The result overwrites the per-type counts and the
         * KEY_EVENT_TYPE set; nothing is accumulated.
         */
        @Override
        public void recordEventDataAnalysis(Context context) {
            CalendarManager mgr = CalendarManager.getInstance(context);
            DateTime startTime = DateTime.now().withMillisOfDay(0);
            List<Event> events = mgr.findEventsWithLimit(startTime.getMillis(), startTime.plusDays(8).getMillis(), 0);
            if (!events.isEmpty()) {
                HashSet<String> accountTypes = new HashSet<String>();
                HashMap<String, Long> eventCountMapByAccount = new HashMap<String, Long>();
                HashMap<String, Long> anniversayMapByAccount = new HashMap<String, Long>();
                HashMap<String, Long> birthdayMapByAccount = new HashMap<String, Long>();

                for (Event event : events) {
                    // Counts here are keyed by the filtered account type, whereas
                    // recordAccountType stores the unfiltered type and filters it only for the
                    // ranking label.
                    String accountType = filterAccountType(event.account.type);
                    accountTypes.add(accountType);
                    if (event.celebrationType == CelebrationType.Non) {
                        Long count = eventCountMapByAccount.get(accountType);
                        if (count == null) {
                            count = 0L;
                        }
                        count++;
                        eventCountMapByAccount.put(accountType, count);
                    } else {
                        switch (event.celebrationType) {
                            case Anniversary:
                                Long anniversaryCount = anniversayMapByAccount.get(accountType);
                                if (anniversaryCount == null) {
                                    anniversaryCount = 0L;
                                }
                                anniversaryCount++;
                                anniversayMapByAccount.put(accountType, anniversaryCount);
                                break;
                            case Birthday:
                                Long birthdayCount = birthdayMapByAccount.get(accountType);
                                if (birthdayCount == null) {
                                    birthdayCount = 0L;
                                }
                                birthdayCount++;
                                birthdayMapByAccount.put(accountType, birthdayCount);
                                break;
                        }
                    }
                }
                SharedPreferences sp = getGeneralCache(context);
                // putStringSet replaces the stored set, so only the types seen in this run are
                // reported by dumpEventDataAnalysis.
                sp.edit().putStringSet(KEY_EVENT_TYPE, accountTypes).commit();
                for (String type : accountTypes) {
                    Long normalValue = eventCountMapByAccount.get(type);
                    Long anniversaryValue = anniversayMapByAccount.get(type);
                    Long birthdayValue = birthdayMapByAccount.get(type);

                    // Keys look like the type followed by "_Non", "_Anniversary" or "_Birthday". A
                    // type with no events of some kind gets a stored 0 for that kind.
                    final String NON_Key = type + "_" + CelebrationType.Non.name();
                    final String ANNIVERSARY_Key = type + "_" + CelebrationType.Anniversary.name();
                    final String BIRTHDAY_Key = type + "_" + CelebrationType.Birthday.name();
                    sp.edit()
                            .putLong(NON_Key, (normalValue == null ? 0 : normalValue))
                            .putLong(ANNIVERSARY_Key, (anniversaryValue == null ? 0 : anniversaryValue))
                            .putLong(BIRTHDAY_Key, (birthdayValue == null ? 0 : birthdayValue))
                            .commit();
                }
            }
        }

        /**
         * Sends the normal and celebration counts for each type listed in KEY_EVENT_TYPE. The
         * anniversary and birthday split is sent only when at least one of them is non-zero. The
         * per-type keys are removed, but the set itself is kept.
         */
        private void dumpEventDataAnalysis(Context context) {
            SharedPreferences sp = getGeneralCache(context);
            // If the last analysis found no events, the set from an earlier run is still here
            // while its counts have already been removed, so those types are reported with 0.
            Set<String> eventAccountTypes = sp.getStringSet(KEY_EVENT_TYPE, new HashSet<String>());
            if (!eventAccountTypes.isEmpty()) {
                for (String type : eventAccountTypes) {
                    final String NON_Key = type + "_" + CelebrationType.Non.name();
                    final String ANNIVERSARY_Key = type + "_" + CelebrationType.Anniversary.name();
                    final String BIRTHDAY_Key = type + "_" + CelebrationType.Birthday.name();
                    final long normalCount = sp.getLong(NON_Key, 0);
                    final long anniversaryCount = sp.getLong(ANNIVERSARY_Key, 0);
                    final long birthdayCount = sp.getLong(BIRTHDAY_Key, 0);
                    final long celebrationCount = anniversaryCount + birthdayCount;

                    final String label_NormalCount = type + " normal";
                    final String label_CelebrationCount = type + " celebration";
                    final String label_Anniversary = type + " " + CelebrationType.Anniversary.name().toLowerCase();
                    final String label_Birthday = type + " " + CelebrationType.Birthday.name().toLowerCase();

                    sendEventReport(context, Category.Event.name(), Action.Assort_By_Category.name(), label_NormalCount, normalCount);
                    sendEventReport(context, Category.Event.name(), Action.Assort_By_Category.name(), label_CelebrationCount, celebrationCount);
                    Logger.d(">>> Submitting events category: " + label_NormalCount + ", count: " + normalCount);
                    Logger.d(">>> Submitting events category: " + label_CelebrationCount + ", count: " + celebrationCount);

                    // Types with no celebrations skip the Assort_By_Type pair.
                    if (anniversaryCount != 0 || birthdayCount != 0) {
                        sendEventReport(context, Category.Event.name(), Action.Assort_By_Type.name(), label_Anniversary, anniversaryCount);
                        sendEventReport(context, Category.Event.name(), Action.Assort_By_Type.name(), label_Birthday, birthdayCount);
                        Logger.d(">>> Submitting events type: " + label_Anniversary + ", count: " + anniversaryCount);
                        Logger.d(">>> Submitting events type: " + label_Birthday + ", count: " + birthdayCount);
                    }
                    sp.edit().remove(NON_Key).remove(ANNIVERSARY_Key).remove(BIRTHDAY_Key).commit();
                }
            }
        }

        /**
         * Sets the screen name on the shared tracker and sends a view hit at once, without waiting
         * for the upload interval.
         */
        @Override
        public void recordScreenPage(final Context context, final ScreenPage page) {
            getTracker(context).setScreenName(page.name());
            getTracker(context).send(new HitBuilders.AppViewBuilder().build());
            Logger.d(">>> Submit ScreenName: " + page.name());
        }

        /**
         * Stored as a long so the count can grow between uploads without int limits.
         */
        @Override
        public void recordSwipeCount(Context context) {
            SharedPreferences sp = getGeneralCache(context);
            long currentCount = sp.getLong(KEY_SWIPE_COUNT, 0);
            sp.edit().putLong(KEY_SWIPE_COUNT, ++currentCount).commit();
            Logger.d(">> Swipe count: " + currentCount);
        }

        /**
         * Sends a positive swipe count under the label "Swipe_Count" and then removes it.
         */
        private void dumpSwipeCountToGA(Context context) {
            SharedPreferences sp = getGeneralCache(context);
            long currentCount = sp.getLong(KEY_SWIPE_COUNT, 0);
            if (currentCount > 0) {
                sendEventReport(context, Category.APP.name(), Action.Swipe.name(), Action.Swipe.name() + "_Count", currentCount);
                sp.edit().remove(KEY_SWIPE_COUNT).commit();
                Logger.d(">>> Submitting swipe count: " + currentCount);
            }
        }

        @Override
        public void recordWidgetVisibility(Context context) {
            SharedPreferences sp = getGeneralCache(context);
            long currentCount = sp.getLong(KEY_WIDGET_VISIBILITY, 0);
            sp.edit().putLong(KEY_WIDGET_VISIBILITY, ++currentCount).commit();
            Logger.d(">> Widget visibility: " + currentCount);
        }

        /**
         * Always sends, even when the count is 0. The label carries the bucket: a count of 30
         * gives "Widget_Visibility_26~50", because Action has no toString override.
         */
        private void dumpWidgetVisibility(Context context) {
            SharedPreferences sp = getGeneralCache(context);
            long currentCount = sp.getLong(KEY_WIDGET_VISIBILITY, 0);
            String key = Category.Widget.name() + "_" + Action.Visibility + "_" + clusteringCountToGroup(currentCount);
            sendEventReport(context, Category.Widget.name(), Action.Visibility.name(), key, currentCount);
            sp.edit().remove(KEY_WIDGET_VISIBILITY).commit();
            Logger.d(">>> Submitting widget visibility count: " + currentCount);
        }
    }

    /**
     * Every request intent targets this service explicitly and names its operation through the
     * "function" extra. The other extras are added by the caller.
     */
    private static Intent getIntent(Function function, Context context) {
        Intent intent = new Intent(context, AnalyticsService.class);
        intent.putExtra("function", function.name());
        return intent;
    }

    /**
     * The name is passed to the superclass constructor.
     */
    public AnalyticsService() {
        super("google analytics service");
    }

    /**
     * The string extras are parsed with valueOf, which throws IllegalArgumentException for an
     * unknown name and NullPointerException for a missing one. A missing "transparency" extra
     * reads as 0, which falls in the Deep bucket.
     */
    @Override
    protected void handleNonNullIntent(Intent intent) {
        final Function function = Function.valueOf(intent.getStringExtra("function"));
        switch (function) {
            case ADD_NOTIFICATION:
                CardType type = CardType.valueOf(intent.getStringExtra("type"));
                activeAnalytics.addNotification(type, this);
                break;
            case ADD_ACTIVITY_LAUNCH:
                LaunchSource ls = LaunchSource.valueOf(intent.getStringExtra("source"));
                activeAnalytics.addActivityLaunch(this, ls);
                break;
            case DUMP_TO_GA:
                activeAnalytics.commitIfIntervalPassed(this);
                break;
            case SET_VIP_EXISTENCE:
                activeAnalytics.setVipExistence(this);
                break;
            case RECORD_ACCOUNT_TYPE:
                activeAnalytics.recordAccountType(this);
                break;
            case RECORD_LAUNCH_MENU_ITEM:
                MenuOption menuOption = MenuOption.valueOf(intent.getStringExtra("menu_item"));
                activeAnalytics.recordMenuItemClick(this, menuOption);
                break;
            case ADJUST_WIDGET_TRANSPARENCY:
                int transparentValue = intent.getIntExtra("transparency", 0);
                activeAnalytics.recordWidgetAdjustInfo(this, transparentValue);
                break;
            case MARK_SETTING_ITEM:
                String action = intent.getStringExtra("setting_action");
                activeAnalytics.recordSettingOptionFlag(this, SettingAction.valueOf(action));
                break;
            case RECORD_EVENT_LOCATION:
                activeAnalytics.recordEventLocationType(this);
                break;
            case ANALYSE_CELEBRATIONS_CONTACT_INFO:
                activeAnalytics.recordCelebrationEventInfo(this);
                break;
            case ANALYSE_EVENT_DATA:
                activeAnalytics.recordEventDataAnalysis(this);
                break;
            case RECORD_SCREEN_PAGE:
                String page = intent.getStringExtra("page");
                activeAnalytics.recordScreenPage(this, ScreenPage.valueOf(page));
                break;
            case RECORD_SWIPE_COUNT:
                activeAnalytics.recordSwipeCount(this);
                break;
            case RECORD_WIDGET_VISIBILITY:
                activeAnalytics.recordWidgetVisibility(this);
        }
    }
}
