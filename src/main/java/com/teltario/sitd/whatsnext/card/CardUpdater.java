/*
 * Runs as a service started through startService and keeps one card deck in static state that the
 * whole process shares. Callers pack a Function name, an UpdateType name and Target ordinals into
 * an intent. handleNonNullIntent then either refreshes the deck and pushes the result to the app,
 * widgets and notification, or cancels the refresh alarms. Readers that call getCard or
 * getCardById block on a latch until the first refresh has stored a deck. After each update a
 * repeating alarm is set for the deck's refresh time, using the widget-only or the full-refresh
 * intent depending on whether that time falls before tomorrow's start.
 */
package com.teltario.sitd.whatsnext.card;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;

import com.teltario.sitd.whatsnext.Logger;
import com.teltario.sitd.whatsnext.NullProofIntentService;
import com.teltario.sitd.whatsnext.WhatsNextSettings;
import com.teltario.sitd.whatsnext.init.AppInitializer;
import com.teltario.sitd.whatsnext.notification.WhatsNextNotification;
import com.teltario.sitd.whatsnext.widget.LockScreenWidgetProvider;
import com.teltario.sitd.whatsnext.widget.WhatsNextWidgetProvider;
import com.teltario.sitd.whatsnext.widget.WidgetUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.joda.time.DateTime;

public class CardUpdater extends NullProofIntentService {
    /**
     * Matches the calendar-changed broadcast that handleUpdate sends whenever the APP target is
     * requested.
     */
    public static final IntentFilter filter = new IntentFilter("com.teltario.sitd.whatsnext.CALENDAR_CHANGED");
    private static final Intent calendarChangedIntent = new Intent("com.teltario.sitd.whatsnext.CALENDAR_CHANGED");
    /**
     * Stays null until the first handleUpdate refresh, and is then replaced as a whole by refresh
     * or replaceCard rather than changed in place.
     */
    static volatile CardData cardDeck = null;
    /**
     * Starts at count zero so nothing waits. findCard and handleUpdate put in a count-one latch
     * when they find the current one released, and handleUpdate counts it down after refreshing.
     */
    private static volatile CountDownLatch deckLatch =
            new CountDownLatch(0);  // released once the card deck has been fetched
    /**
     * Each finder returns at most one id. The false finder takes the highest-numbered widget whose
     * category is not 3, and the true finder takes the highest-numbered widget whose category is
     * 3.
     */
    private static WidgetIdFinder widgetIdFinder = createWidgetIdFinder(false);
    private static WidgetIdFinder lockScreenIdFinder = createWidgetIdFinder(true);
    /**
     * Static so one Syncer serves every instance of the service. onCreate creates it on first use
     * with the application context.
     */
    private static volatile Syncer syncer;
    /**
     * Recomputed at class load and at the start of each handleUpdate, so these stay at the local
     * midnights around the latest update.
     */
    private static DateTime todayStart;
    private static DateTime tomorrowStart;
    AppWidgetManager appWidgetManager;
    private WhatsNextSettings settings;
    private PowerManager powerManager;
    private AlarmManager alarmManager;
    private KeyguardManager keyguardManager;
    private PendingIntent widgetRefreshIntent;
    private PendingIntent fullRefreshIntent;
    /**
     * Returns every home-screen widget id, leaving out those hosted on the keyguard when
     * WidgetUtils reports filtering as enabled. It reads the instance appWidgetManager, so it
     * works only after onCreate.
     */
    private WidgetIdFinder filteredWidgetIdFinder = new WidgetIdFinder() {
        @Override
        public int[] findWidgetIds(ComponentName widget, Context context) {
            List<Integer> list = new ArrayList<Integer>();

            // Read once per call so every id in one pass is judged by the same setting.
            boolean keyguardFilterEnabled = WidgetUtils.isFilteringEnabled(CardUpdater.this);

            for (int id : appWidgetManager.getAppWidgetIds(widget)) {
                if (!keyguardFilterEnabled || !WidgetUtils.isKeyguardWidget(id, appWidgetManager))
                    list.add(id);
            }

            return CardUpdater.this.toIntArray(list);
        }
    };

    static {
        // Filled at class load so getTodayStart and getTomorrowStart never return null, even
        // before any update.
        resetDayBounds();
    }

    public CardUpdater() {
        super(CardUpdater.class.getSimpleName());
    }

    public static CardData getCardDeck() {
        return cardDeck;
    }

    /**
     * Does nothing while no deck exists. Otherwise it swaps in the new card and requests a
     * TIME_PASSED redraw of the app, widget and lock screen without a fresh fetch.
     */
    public static void replaceCard(Card card, Context context) {
        if (cardDeck != null) {
            cardDeck = cardDeck.replaceCard(card);
            requestUpdate(UpdateType.TIME_PASSED, context, Target.APP, Target.WIDGET, Target.LOCKSCREEN);
        }
    }

    public static boolean isCardDeckReady() {
        return cardDeck != null;
    }

    public static void requestUpdate(UpdateType type, Context context, Target... targets) {
        requestUpdateWithBundle(type, context, null, targets);
    }

    /**
     * An empty target list becomes APP, WIDGET and LOCKSCREEN, but not FORCE_NOTIFICATION. The
     * optional bundle reaches UpdateType.refresh under "additional_bundle".
     */
    public static void requestUpdateWithBundle(UpdateType type, Context context, Bundle bundle, Target... targets) {
        if (targets.length == 0) {
            targets = new Target[]{ Target.APP, Target.WIDGET, Target.LOCKSCREEN };
        }

        Intent intent = buildUpdateIntent(context, type, targets);
        if (bundle != null) {
            intent.putExtra("additional_bundle", bundle);
        }

        context.startService(intent);
    }

    public static void updateLockScreenWidgets(Context context) {
        broadcastWidgetUpdate(LockScreenWidgetProvider.class, lockScreenIdFinder, context);
    }

    /**
     * Blocks the caller until handleUpdate has stored a deck. Returns null, with a warning, if the
     * wait is interrupted before a deck exists.
     */
    private static Card findCard(CardId id, CardType type, boolean useTypeCheck) {
        Card card = null;

        // wait until the first fetch has produced a card deck
        if (cardDeck == null) {
            synchronized(deckLatch) {
                // A new latch is made only when the current one is released, so waiters who arrive
                // together share one latch that a single countDown frees.
                if (deckLatch.getCount() == 0) {
                    deckLatch = new CountDownLatch(1);
                }
            }

            try {
                // Checks again after arming the latch, because a deck stored in the meantime means
                // the latch may never be counted down for this caller.
                if (cardDeck == null) deckLatch.await();
            } catch (InterruptedException ie) {
                Logger.error(CardUpdater.class, "latch interrupted", ie);
            }
        }

        if (cardDeck != null) {
            // The typed lookup passes the CardType as well; getCardById skips it by passing null
            // and false.
            card = useTypeCheck ? cardDeck.findCard(id, type) : cardDeck.findCard(id);
        } else {
            Logger.warn(CardUpdater.class, "card deck is not prepared yet!");
        }

        return card;
    }

    public static Card getCard(CardId id, CardType type) {
        return findCard(id, type, true);
    }

    public static Card getCardById(CardId id) {
        return findCard(id, null, false);
    }

    /**
     * Carries only the function extra. The STOP_WIDGET_UPDATE branch never reads do_fetch or
     * targets.
     */
    public static void stopWidgetUpdate(Context context) {
        Intent intent = new Intent(context, CardUpdater.class);
        intent.putExtra("function", Function.STOP_WIDGET_UPDATE.name());
        context.startService(intent);
    }

    /**
     * Targets travel as an int array of ordinals under "targets", which Target.fromBundle decodes
     * on the service side.
     */
    private static Intent buildUpdateIntent(Context context, UpdateType type, Target... targets) {
        Intent intent = new Intent(context, CardUpdater.class);
        intent.putExtra("do_fetch", type.name());
        intent.putExtra("function", Function.UPDATE.name());
        intent.putExtras(Target.toBundle(targets));
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        appWidgetManager = AppWidgetManager.getInstance(this);
        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

        settings = new WhatsNextSettings(this);

        // Separate request codes keep the two pending intents distinct. FLAG_UPDATE_CURRENT lets
        // each onCreate refresh the extras of an intent that already exists.
        widgetRefreshIntent = PendingIntent.getService(this,
                5566,
                CardUpdater.buildUpdateIntent(this, UpdateType.TIME_PASSED,
                        Target.WIDGET, Target.LOCKSCREEN),
                PendingIntent.FLAG_UPDATE_CURRENT);

        fullRefreshIntent = PendingIntent.getService(this, 5567,
                CardUpdater.buildUpdateIntent(this, UpdateType.FULL_FETCH, Target.APP,
                        Target.WIDGET, Target.LOCKSCREEN, Target.FORCE_NOTIFICATION),
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Checks for null so a later service instance reuses the existing Syncer.
        if (syncer == null) {
            syncer = new Syncer(getApplicationContext());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void handleNonNullIntent(Intent intent) {
        // valueOf throws if the function extra is missing or names no constant.
        Function function = Function.valueOf(intent.getStringExtra("function"));
        switch (function) {
            case UPDATE:
                handleUpdate(intent);
                break;

            case STOP_WIDGET_UPDATE:
                // Both alarms are cancelled, because scheduleRefreshAlarm may have armed either
                // one.
                alarmManager.cancel(widgetRefreshIntent);
                alarmManager.cancel(fullRefreshIntent);
                refreshWidgets();
                break;

            default:
                throw new IllegalArgumentException("unknown function");
        }
    }

    /**
     * Synchronized on the service instance so two updates never run the refresh and the latch
     * handling at the same time.
     */
    protected synchronized void handleUpdate(Intent intent) {
        AppInitializer.initialize(this);
        // Resets the day bounds before refreshing so that the refresh and the alarm choice use the
        // current day.
        resetDayBounds();
        // When disabled, the method returns without touching the deck, the latch, the widgets or
        // the alarms.
        if (settings.isEnabled()) {
            UpdateType value = UpdateType.valueOf(intent.getStringExtra("do_fetch"));
            UpdateType type = value;
            // With no deck yet, any requested type becomes FULL_FETCH. For example, a WEATHER
            // request that arrives first still builds the whole deck.
            if (cardDeck == null) {
                Logger.debug(this, "original fetch type = " + value);
                // in this case we definitely need to do a full fetch
                type = UpdateType.FULL_FETCH;
            }
            Logger.verbose(this, "do fetch = " + type);

            // Armed before refreshing so that readers who arrive during the refresh wait for its
            // result.
            if (deckLatch.getCount() == 0) {
                deckLatch = new CountDownLatch(1);
            }

            cardDeck = type.refresh(cardDeck, intent.getBundleExtra("additional_bundle"), this);

            // Frees every findCard caller blocked on this latch.
            deckLatch.countDown();

            Logger.checkpoint("card deck fetched");

            // EnumSet.copyOf throws on an empty list, so an intent needs at least one target.
            // requestUpdateWithBundle ensures this by filling in defaults.
            EnumSet<Target> update = Target.enumSetFromBundle(intent.getExtras());
            Logger.verbose(this, "update targets = " + update);

            boolean calendarChanged = update.contains(Target.APP);

            if (calendarChanged) {
                sendBroadcast(calendarChangedIntent);
                syncer.sync();
            }

            // A missing PowerManager counts as screen on. With the screen off, no widget or
            // lock-screen broadcast is sent.
            boolean screenOn = powerManager == null || powerManager.isScreenOn();

            // Short-circuit evaluation means refreshWidgets runs only when WIDGET was requested
            // and the screen is on. It returns true only if at least one widget id was found.
            boolean wigetUpdateNeeded = update.contains(Target.WIDGET) && screenOn &&
                    refreshWidgets();

            // The lock-screen broadcast also needs the lock-screen setting and the keyguard to be
            // in restricted input mode.
            boolean lockScreenUpdateNeeded = update.contains(Target.LOCKSCREEN) && screenOn &&
                    settings.isLockScreenWhatsNext()
                    && keyguardManager.inKeyguardRestrictedInputMode()
                    && refreshLockScreen();

            boolean canNotify = settings.isNotificationsEnabled();

            // If no widget was refreshed and notifications are off, no new alarm is set. Any alarm
            // set earlier is left as it was.
            if (wigetUpdateNeeded || lockScreenUpdateNeeded || canNotify) {
                scheduleRefreshAlarm();
            }

            Logger.checkpoint("widgets updated");
            if (canNotify) {
                // The FORCE_NOTIFICATION target becomes the force flag passed to the notification
                // update.
                WhatsNextNotification.updateFromCards(this, update.contains(Target.FORCE_NOTIFICATION),
                        cardDeck.cards);
            }

            Logger.checkpoint("cards updating finished");
        }
    }

    private boolean refreshWidgets() {
        return broadcastWidgetUpdate(WhatsNextWidgetProvider.class, filteredWidgetIdFinder, this);
    }

    private boolean refreshLockScreen() {
        return broadcastWidgetUpdate(LockScreenWidgetProvider.class, widgetIdFinder, this);
    }

    final int[] toIntArray(List<Integer> list) {
        int[] ret = new int[list.size()];
        int i = 0;
        for (Integer intValue : list)
            ret[i++] = intValue.intValue();

        return ret;
    }

    /**
     * Sorts the ids in ascending order and walks them from the highest down, stopping at the first
     * id whose category test matches. A widget with no options counts as category -1. For example,
     * with ids {9, 2, 7} sorted to {2, 7, 9}, where 9 has category 3, the false finder returns
     * {7}.
     */
    private static WidgetIdFinder createWidgetIdFinder(final boolean lockscreen) {
        return new WidgetIdFinder() {
            @Override
            public int[] findWidgetIds(ComponentName widget, Context context) {
                AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
                // The array is cloned so that sorting does not reorder the array returned by the
                // widget manager.
                int[] ids = widgetManager.getAppWidgetIds(widget).clone();
                Arrays.sort(ids);

                List<Integer> list = new ArrayList<Integer>();

                // take the newest widget whose host category matches
                for (int i = ids.length - 1; i >= 0; i--) {
                    int id = ids[i];
                    Bundle options = widgetManager.getAppWidgetOptions(id);

                    int category = options != null ?
                            options.getInt("appWidgetCategory", -1) :
                            -1;

                    if (lockscreen == (category == 3)) {
                        list.add(id);
                        break;
                    }
                }

                return list.isEmpty() ? new int[] {} : new int[] { list.get(0) };
            }
        };
    }

    /**
     * Sends ACTION_APPWIDGET_UPDATE straight to the provider component with the chosen ids. It
     * sends nothing when the finder returns no ids.
     */
    private static boolean broadcastWidgetUpdate(Class<?> clazz, WidgetIdFinder finder, Context context) {
        ComponentName widget = new ComponentName(context, clazz);
        int[] ids = finder.findWidgetIds(widget, context);
        // user can pin many home screen widget instances for one type (e.g. two 2x2 widgets), so
        // we have to deal with multiple instances
        if (ids.length > 0) {
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            intent.setComponent(widget);

            context.sendBroadcast(intent);
        }

        // The result tells handleUpdate whether a refresh alarm is worth setting for this target.
        return ids.length > 0;
    }

    private void scheduleRefreshAlarm() {
        // The time is cut down to the whole minute. For example, a refresh time of 10:15:42.300
        // becomes 10:15:00.000.
        DateTime widgetRefreshTime = new DateTime(cardDeck.refreshTime).withSecondOfMinute(0).withMillisOfSecond(0);

        // A refresh time that is not after now is replaced by one derived from now, so an alarm is
        // still set.
        if (!widgetRefreshTime.isAfterNow()) {
            Logger.warn(this, "Abnormal refresh time! " + widgetRefreshTime.toString());
            // For example, if it is 10:15:20 and the cut time is 10:15:00, the alarm moves to
            // 10:16:00.
            widgetRefreshTime = DateTime.now().plusMinutes(1).withSecondOfMinute(0).withMillisOfSecond(0);
        }

        Logger.debug(this, "Set an alarm to refresh list at "
                + widgetRefreshTime.toString());
        Logger.debug(this, "refresh only? " +
                widgetRefreshTime.isBefore(getTomorrowStart()));

        // Both intents are cancelled first so that only one repeating alarm stays armed, whichever
        // intent is chosen below.
        alarmManager.cancel(widgetRefreshIntent);
        alarmManager.cancel(fullRefreshIntent);

        // RTC does not wake the device, and the alarm repeats every 5000 ms. The widget-only
        // intent is used when the refresh time is before tomorrow's start, otherwise the full refresh.
        alarmManager.setRepeating(AlarmManager.RTC,
                widgetRefreshTime.getMillis(),
                5000,
                widgetRefreshTime.isBefore(getTomorrowStart()) ? widgetRefreshIntent : fullRefreshIntent);
    }

    /**
     * Uses the default time zone's start of day. tomorrowStart is exactly one calendar day later.
     */
    public static void resetDayBounds() {
        todayStart = DateTime.now().withTimeAtStartOfDay();
        tomorrowStart = todayStart.plusDays(1);
    }

    public static DateTime getTodayStart() {
        return todayStart;
    }

    public static DateTime getTomorrowStart() {
        return tomorrowStart;
    }

    /**
     * Constants travel by name in the "function" extra and are read back with valueOf.
     */
    public static enum Function {
        // Update the card deck according to UpdateType, and notify the APP/Widget/LockScreen/Notification to update
        UPDATE,

        // Cancel the refresh alarms and refresh the home screen widgets
        STOP_WIDGET_UPDATE
    }

    /**
     *  Targets of an UPDATE:
     *
     *  APP: broadcast that the calendar data changed and sync
     *
     *  WIDGET: update the cards in Home Screen Widget
     *
     *  LOCKSCREEN: update the cards in LockScreen Widget
     *
     *  FORCE_NOTIFICATION: force the update of the Notification
     */
    public static enum Target {
        APP,
        WIDGET,
        LOCKSCREEN,
        FORCE_NOTIFICATION;

        /**
         * A missing "targets" array gives an empty result. An ordinal that is out of range throws
         * ArrayIndexOutOfBoundsException. Because pending intents store ordinals, reordering these
         * constants would change the meaning of intents that already exist.
         */
        public static Target[] fromBundle(Bundle bundle) {
            int[] as_ints = bundle.getIntArray("targets");
            if (as_ints == null)
                as_ints = new int[0];

            Target[] targets = new Target[as_ints.length];
            for(int i = 0; i < targets.length; i++) {
                targets[i] = Target.values()[as_ints[i]];
            }

            return targets;
        }

        static EnumSet<Target> enumSetFromBundle(Bundle bundle) {
            // Throws IllegalArgumentException when the bundle yields no targets, because copyOf
            // cannot find the element type of an empty list. Duplicate targets collapse into one.
            return EnumSet.copyOf(Arrays.asList(fromBundle(bundle)));
        }

        /**
         * Keeps the order and any duplicates. For example, {WIDGET, LOCKSCREEN} is stored as [1,
         * 2].
         */
        public static Bundle toBundle(Target[] targets) {
            int[] as_ints = new int[targets.length];
            for(int i = 0; i < targets.length; i++) {
                as_ints[i] = targets[i].ordinal();
            }

            Bundle bundle = new Bundle();
            bundle.putIntArray("targets", as_ints);

            return bundle;
        }
    }
}
