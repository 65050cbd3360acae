/*
 * Keeps the home-screen widgets current and handles clicks inside them, with the KEY_FUNCTION
 * extra choosing the branch in handleNonNullIntent. Update requests rebuild each widget's
 * RemoteViews from the resolved WidgetRenderingPolicy: a prompt layout, or a card list fed by
 * WhatsNextWidgetService with a VIP badge bar. List rows get fill-in intents from
 * setEmbeddedClickIntent or setCardDismissIntent, which merge into the template PendingIntent
 * aimed at this service, so a row click comes back as an embedded-call or card-dismiss request.
 * Widgets whose cards do not fill their height, measured by getRemainingHeight, get a second list
 * refresh on a delayed thread.
 */
package com.teltario.sitd.whatsnext.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.teltario.sitd.whatsnext.CardDeckActivity;
import com.teltario.sitd.whatsnext.DailyViewAdapter;
import com.teltario.sitd.tool.ImageUtils;
import com.teltario.sitd.tool.UtilityTools;
import com.teltario.sitd.whatsnext.Logger;
import com.teltario.sitd.whatsnext.NullProofIntentService;
import com.teltario.sitd.whatsnext.R;
import com.teltario.sitd.whatsnext.SKUFinder;
import com.teltario.sitd.whatsnext.SettingActivity;
import com.teltario.sitd.whatsnext.card.Card;
import com.teltario.sitd.whatsnext.card.CardData;
import com.teltario.sitd.whatsnext.card.CardId;
import com.teltario.sitd.whatsnext.card.CardUpdater;
import com.teltario.sitd.whatsnext.vipinfo.VIPInfoWatcher;
import com.teltario.sitd.whatsnext.vipinfo.VIPBadgeSource;
import com.teltario.sitd.whatsnext.vipinfo.VIPInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HomeScreenUpdateService extends NullProofIntentService {

    public HomeScreenUpdateService() {
        super("WidgetUpdateService");
    }

    /**
     * Values of the KEY_FUNCTION extra; a request without it gets -1 and matches no case.
     */
    private static final class RequestCode {
        static final int ON_UPDATE = 0;
        static final int ON_OPTION_CHANGED = 1;
        static final int ON_EMBEDDED_ACTIVITY_CALL = 2;
        static final int ON_EMBEDDED_SERVICE_CALL = 3;
        static final int ON_EMBEDDED_BROADCAST = 4;
        static final int ON_CARD_DISMISSED = 5;
    }

    private final static String KEY_FUNCTION = "KEY_FUNCTION";
    private final static String EMBEDDED_INTENT = "embedded_intent";
    /**
     * Cached for the life of this service instance and built once by getOpenAppIntent.
     */
    private PendingIntent pendingOpenIntent;

    @Override
    protected void handleNonNullIntent(Intent intent) {

        // Resolved once per intent, so every widget in one update gets the same layout type.
        final WidgetRenderingPolicy policy = WidgetRenderingPolicy.resolve(CardUpdater.Target.WIDGET, this);
        final Context context = this;
        final AppWidgetManager awm = AppWidgetManager.getInstance(context);

        int function = intent.getIntExtra(KEY_FUNCTION, -1);

        switch (function) {
        case RequestCode.ON_UPDATE: {
            int[] appWidgetIds = intent.getIntArrayExtra("APP_WIDGET_IDS");
            Logger.debug(this, "ON_UPDATE: " + Arrays.toString(appWidgetIds));

            ArrayList<Integer> remained = new ArrayList<Integer>();
            // Skipped ghost widgets get no new layout, but they are still in the id array passed
            // to the immediate list refresh below.
            boolean detect = WidgetUtils.isGhostDetectionEnabled(context);
            for (int appWidgetId : appWidgetIds) {
                if (detect && WidgetUtils.isGhostWidget(appWidgetId, awm)) {
                    Logger.warn(this, "Not updading ghost widget - " + appWidgetId);

                } else {
                    // A positive value means the cards do not fill the widget. Example: height 800
                    // with cards of 300 and 200 leaves 300, so the widget joins the delayed
                    // refresh.
                    int toShow = getRemainingHeight(appWidgetId, awm);
                    if (toShow > 0) {
                        remained.add(appWidgetId);
                    }
                    RemoteViews views = buildLayout2(appWidgetId, policy, toShow);
                    UtilityTools.safelyUpdateAppWidget(awm, appWidgetId, views);
                    Logger.info(this, "Updating widget - " + appWidgetId);
                }
            }
            // Only the card-list layout has a collection view to refresh.
            if (policy == WidgetRenderingPolicy.CARD_LIST) {
                awm.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.weather_list);
                if (!remained.isEmpty()) {
                    this.notifyListDataChanged(remained, awm);
                }
            }
            break;
        }
        case RequestCode.ON_OPTION_CHANGED: {
            int appWidgetId = intent.getIntExtra("APP_WIDGET_ID", -1);
            Logger.debug(this, "ON_OPTION_CHANGED: " + appWidgetId);
            int toShow = getRemainingHeight(appWidgetId, awm);
            RemoteViews views = buildLayout2(appWidgetId, policy, toShow);
            UtilityTools.safelyUpdateAppWidget(awm, appWidgetId, views);
            break;
        }
        case RequestCode.ON_EMBEDDED_SERVICE_CALL:
        case RequestCode.ON_EMBEDDED_ACTIVITY_CALL:
        case RequestCode.ON_EMBEDDED_BROADCAST: {
            // Set by setClickIntent and present only for clicks on rows that had an embedded
            // intent attached.
            Intent onEmbeddedCall = intent.getParcelableExtra(EMBEDDED_INTENT);
            switch (function) {
            case RequestCode.ON_EMBEDDED_ACTIVITY_CALL: {
                /*
                 * Starting an activity from a service requires Intent.FLAG_ACTIVITY_NEW_TASK.
                 */
                onEmbeddedCall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    this.startActivity(onEmbeddedCall);
                } catch (ActivityNotFoundException aof) {
                    aof.printStackTrace();
                }
                break;
            }
            case RequestCode.ON_EMBEDDED_SERVICE_CALL:
                startService(onEmbeddedCall);
                break;
            case RequestCode.ON_EMBEDDED_BROADCAST:
                sendBroadcast(onEmbeddedCall);
                break;
            default:
                break;
            }
            break;
        }
        // Receives the card id put in by setCardDismissIntent; an unknown id does nothing.
        case RequestCode.ON_CARD_DISMISSED: {
            Logger.debug(this, "ON_CARD_DISMISSED");

            CardId cardId = (CardId) intent.getSerializableExtra("whatsnext_card_id");
            Card card = CardUpdater.getCardById(cardId);
            if (card != null) {
                card.dismissFromWidget(this);
                // The dismissed card is then replaced in the deck.
                CardUpdater.replaceCard(card, this);
            }
        }
        }
    }

    /**
     * The fill-in is merged into the list's template PendingIntent, so the click reaches this
     * service carrying the embedded intent and the function code.
     */
    private static void setClickIntent(RemoteViews view, int viewId, Intent intent, int function) {
        Intent clickIntent = new Intent();
        clickIntent.putExtra(EMBEDDED_INTENT, intent);
        clickIntent.putExtra(KEY_FUNCTION, function);
        view.setOnClickFillInIntent(viewId, clickIntent);
    }

    public static void setEmbeddedClickIntent(RemoteViews view, int viewId, Intent intent) {
        setClickIntent(view, viewId, intent, RequestCode.ON_EMBEDDED_ACTIVITY_CALL);
    }

    public static void setCardDismissIntent(RemoteViews view, int viewId, CardId cardId) {
        Intent clickIntent = new Intent();
        clickIntent.putExtra(KEY_FUNCTION, RequestCode.ON_CARD_DISMISSED);
        clickIntent.putExtra("whatsnext_card_id", cardId);
        view.setOnClickFillInIntent(viewId, clickIntent);
    }

    /*
     * Refreshes the list data of the given widgets after a short delay.
     */
    private static void notifyListDataChanged(final ArrayList<Integer> remained, final AppWidgetManager awm) {
        // Plain thread outside the service's lifecycle; after about 1.5 s it refreshes each
        // widget, even if the sleep was interrupted.
        Thread th = new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    Logger.logFailure("Widget update: sleep disrupted", e);
                }
                for (int widgetId : remained) {
                    awm.notifyAppWidgetViewDataChanged(widgetId, R.id.weather_list);
                }
            }
        };
        th.start();
    }

    /**
     * PROMPT_TO_ENABLE gets the reopen layout with a tap that opens the app. Every other policy
     * gets the card-list layout.
     */
    private RemoteViews buildLayout2(int appWidgetId, WidgetRenderingPolicy policy, int leftToShow) {
        Logger.debug(this, "buildLayout(" + appWidgetId + ")");
        RemoteViews views;

        // Read even for the prompt layout, though only the list layout uses it.
        VIPInfo vipInfo = VIPInfoWatcher.getWatcher(this).getVInfo();

        switch(policy) {
        case PROMPT_TO_ENABLE:
            views = new RemoteViews(getPackageName(), R.layout.widget_layout_reopen);
            views.setOnClickPendingIntent(R.id.set_account, getOpenAppIntent());
            views = applyBackgroundAlpha(appWidgetId, views);
            break;
        default:
            // Set up the intent that starts the WhatsNextWidgetService, which will
            // provide the views for this collection.
            Intent intent = new Intent(this, WhatsNextWidgetService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Puts the widget id into the data URI, because intent comparison ignores extras;
            // otherwise every widget's adapter intent would look the same.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            views = applyBackgroundAlpha(appWidgetId, new RemoteViews(getPackageName(), R.layout.widget_layout));

            views.setRemoteAdapter(R.id.weather_list, intent); // for the collection view

            //set empty view
            views.setEmptyView(R.id.weather_list, R.id.empty_view);

            // With no VIP items, the badge row and header are hidden and the app title shows
            // instead.
            if (vipInfo.getSum() == 0) {
                views.setViewVisibility(R.id.widget_important_info_title, View.INVISIBLE);
                views.setViewVisibility(R.id.text_miss_call, View.INVISIBLE);
                views.setViewVisibility(R.id.text_miss_sms, View.INVISIBLE);
                views.setViewVisibility(R.id.text_miss_mail, View.INVISIBLE);
                views.setViewVisibility(R.id.widget_app_title, View.VISIBLE);
                views.setViewVisibility(R.id.widget_vip_header, View.INVISIBLE);
            } else {
                views = applyVipInfo(views, vipInfo);
            }

            // Template for list item clicks, handled by this service
            Intent refreshBroadcastIntent = new Intent(this, HomeScreenUpdateService.class);
            // Template for every row click; only the fill-in extras tell clicks apart.
            PendingIntent refreshPendingIntent = PendingIntent.getService(this, 2004, refreshBroadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setPendingIntentTemplate(R.id.weather_list, refreshPendingIntent);

            views.setOnClickPendingIntent(R.id.empty_view, getOpenAppIntent());

            break;
        }

        return views;
    }

    /**
     * Shows the VIP header and marks each source with a nonzero count with " ! ". Sources with a
     * zero count are GONE with empty text, and each badge opens its source's activity.
     */
    private RemoteViews applyVipInfo(RemoteViews views, VIPInfo vipInfo) {
        int call = vipInfo.getCount(VIPBadgeSource.PHONE);
        int sms = vipInfo.getCount(VIPBadgeSource.MESSAGE);
        int mail = vipInfo.getCount(VIPBadgeSource.EMAIL);

        views.setViewVisibility(R.id.widget_app_title, View.GONE);
        views.setViewVisibility(R.id.widget_vip_header, View.VISIBLE);

        // The long header text is used unless the configuration string contains "sw320dp" or
        // "sw360dp".
        if (getString(R.string.configuration).indexOf("sw320dp") == -1 && getString(R.string.configuration).indexOf("sw360dp") == -1) {
            views.setTextViewText(R.id.widget_vip_header, getString(R.string.vip_bar_vip_information));
        } else {
            views.setTextViewText(R.id.widget_vip_header, getString(R.string.vip_bar_vip));
        }

        views.setInt(R.id.vip_info_bar, "setBackgroundResource", android.R.color.transparent);
        views.setViewVisibility(R.id.widget_important_info_title, View.VISIBLE);
        views.setViewVisibility(R.id.text_miss_call, (call == 0) ? View.GONE : View.VISIBLE);
        views.setViewVisibility(R.id.text_miss_sms, sms == 0 ? View.GONE : View.VISIBLE);
        views.setViewVisibility(R.id.text_miss_mail, mail == 0 ? View.GONE : View.VISIBLE);

        views.setTextViewText(R.id.text_miss_call, (call == 0) ? "" : " ! ");
        views.setTextViewText(R.id.text_miss_sms, sms == 0 ? "" : " ! ");
        views.setTextViewText(R.id.text_miss_mail, mail == 0 ? "" : " ! ");
        views.setOnClickPendingIntent(R.id.text_miss_call, getActivityIntent(VIPBadgeSource.PHONE.getIntent(this)));
        views.setOnClickPendingIntent(R.id.text_miss_sms, getActivityIntent(VIPBadgeSource.MESSAGE.getIntent(this)));
        views.setOnClickPendingIntent(R.id.text_miss_mail, getActivityIntent(VIPBadgeSource.EMAIL.getIntent(this)));

        return views;
    }

    /**
     * Opens the card deck when it is enabled, otherwise the settings screen with its task cleared.
     */
    private PendingIntent getOpenAppIntent() {
        if (pendingOpenIntent == null) {
            Intent intent = new Intent();
            if (SKUFinder.isCardDeckEnabled()) {
                intent.setClass(this, CardDeckActivity.class);
            } else {
                intent.setClass(this, SettingActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }

            pendingOpenIntent = PendingIntent.getActivity(this, 2003, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingOpenIntent;
    }

    private PendingIntent getActivityIntent(Intent intent) {
        return PendingIntent.getActivity(this, 2001, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private RemoteViews applyBackgroundAlpha(int widgetId, RemoteViews view) {
        try {
            // Color.alpha(Color.argb(255, 0, 0, 0)) is 255, so the background image is drawn fully
            // opaque.
            view.setInt(R.id.widget_background_image, "setImageAlpha", Color.alpha(Color.argb(255, 0, 0, 0)));
        } catch (RuntimeException systemPropertyUnavailable) {
            Logger.logException(systemPropertyUnavailable, "can not get system setting, using default background");
            view.setInt(R.id.widget_background_image, "setImageAlpha", Color.argb(255, 0, 0, 0));
        }
        return view;
    }

    /**
     * Uses the widget's height in dp, converted to pixels, as the budget for the card heights.
     */
    private int getRemainingHeight(int widgetId, AppWidgetManager awm) {
        // Get widget height in dip
        final int orientation = getResources().getConfiguration().orientation;
        int widgetHeight = getWidgetHeight(awm, widgetId, orientation);

        // Convert into px and calculate the remaining height
        return getLeftoverHeight((int) ImageUtils.convertDpiToPixel(this, widgetHeight));
    }

    /**
     * Landscape uses the minimum height and portrait the maximum; 400 applies only when there is
     * no options bundle, and a missing key in the bundle gives 0.
     */
    private int getWidgetHeight(AppWidgetManager awm, int widgetId, int orientation) {
        int height = 400; // default height

        Bundle optionsBundle = awm.getAppWidgetOptions(widgetId);
        if (optionsBundle != null) {
            height = orientation == Configuration.ORIENTATION_LANDSCAPE ?
                    optionsBundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT) :
                    optionsBundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        }
        return height;
    }

    /**
     * Adds card heights in the adapter's group order and stops once the total reaches the widget
     * height, so the result is 0 or negative when the cards fill the widget. Example: 600 with
     * cards of 250 each stops at 750, giving -150; cards of 200 and 150 give 250. With no deck the
     * result is 0.
     */
    private int getLeftoverHeight(int widgetHeight) {
        int leftoverHeight = 0;
        CardData cardData = CardUpdater.getCardDeck();
        if (cardData != null) {
            List<Card> cards = cardData.cards;
            DailyViewAdapter adapter = new DailyViewAdapter(new WeakReference<Context>(this), null);
            adapter.setCards(cards);

            int total = 0;
            for (int i = 0; i < adapter.getGroupCount(); i++) {
                Card card = (Card) adapter.getGroup(i);
                total += card.getHeight(true, getApplicationContext());
                if (total >= widgetHeight) {
                    break;
                }
            }
            leftoverHeight = widgetHeight - total;
        }

        return leftoverHeight;
    }
}
