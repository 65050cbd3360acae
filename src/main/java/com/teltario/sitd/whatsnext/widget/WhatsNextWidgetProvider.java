/*
 * Renders a home-screen app widget that shows upcoming event cards in a remote list, a VIP badge
 * bar, and a mosaic image over the rows the cards leave empty. Framework callbacks (onUpdate and
 * onAppWidgetOptionsChanged) hand widget ids to the nested UpdateService. On its worker thread,
 * that service picks a rendering policy with getWidgetState, measures the widget, runs
 * prepareMosaicoInfo and then buildLayout, and pushes the resulting RemoteViews.
 * prepareMosaicoInfo leaves its result in the static mDisplayUnitToFill, which buildLayout and
 * getDisplayText read, so it has to run first for each widget. Per-widget preferences keyed by
 * widget id hold the background transparency, and onDeleted removes them.
 */
package com.teltario.sitd.whatsnext.widget;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.RemoteViews;

import com.teltario.pkgservice.PkgApplication;
import com.teltario.sitd.pkgevent.CalendarEvent;
import com.teltario.sitd.pkgevent.EventInfo;
import com.teltario.sitd.pkgevent.RenderingStrategy;
import com.teltario.sitd.pkgevent.WeatherEvent;
import com.teltario.sitd.tool.ImageUtils;
import com.teltario.sitd.tool.UtilityTools;
import com.teltario.sitd.whatsnext.CardDeckActivity;
import com.teltario.sitd.whatsnext.DailyViewAdapter;
import com.teltario.sitd.whatsnext.Logger;
import com.teltario.sitd.whatsnext.R;
import com.teltario.sitd.whatsnext.SKUFinder;
import com.teltario.sitd.whatsnext.SettingActivity;
import com.teltario.sitd.whatsnext.contentprovider.ContentProviderUtils;
import com.teltario.sitd.whatsnext.contentprovider.WhatsNextContentProvider;
import com.teltario.sitd.whatsnext.service.AnalyticsService;
import com.teltario.sitd.whatsnext.service.WhatsNextService;
import com.teltario.sitd.whatsnext.vipinfo.VIPBadgeSource;
import com.teltario.sitd.whatsnext.vipinfo.VIPInfo;
import com.teltario.sitd.whatsnext.vipinfo.VIPInfoWatcher;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * All rendering lives in static helpers, so UpdateService can call them without a provider
 * instance; the provider instance itself only forwards framework callbacks.
 */
public class WhatsNextWidgetProvider extends AppWidgetProvider {

    public static PendingIntent service = null;
    /**
     * Holds the last PendingIntent built for the enable prompt; each PROMPT_TO_ENABLE render
     * overwrites it, so it reflects only the most recently rendered widget.
     */
    private static PendingIntent enablePendingIntnet = null;
    /**
     * Holds the display units left blank below the card list for the widget being rendered now;
     * prepareMosaicoInfo writes it, and buildLayout and getDisplayText read it. Values below 1,
     * including negative ones when the cards overflow, mean no mosaic is drawn.
     */
    private static int mDisplayUnitToFill = 0;
    /**
     * Lists the three layouts the widget can show; getWidgetState picks one per update pass,
     * buildLayout switches on it, and CARD_LIST is handled by the default branch.
     */
    private static enum WIDGET_RENDERING_POLICY {

        CARD_LIST,
        NO_CONTENT_TO_DISPLAY,
        PROMPT_TO_ENABLE
    }
    @Override
    public void onEnabled(Context context) {
        Logger.d("WhatsNextWidgetProvider.onEnabled(Context context)");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without an action carry nothing to dispatch, so they are dropped before the
        // superclass sees them.
        if (intent == null || intent.getAction() == null)
            return;

        Logger.d("WhatsNextWidgetProvider.onReceive(Context ctx, " + intent.getAction() + ")");
        // The superclass turns the standard widget broadcasts into onUpdate, onDeleted, onEnabled,
        // onDisabled and onAppWidgetOptionsChanged calls; the launcher visibility handling below
        // runs in addition to that.
        super.onReceive(context, intent);

        try {
            final String ASUS_LAUNCHER_APPWIDGET_VISIBILITY_CHANGED = "appwidget.action.APPWIDGET_VISIBILITY_CHANGED";
            final String ASUS_LAUNCHER_EXTRA_VISIBILITY = "appWidgetVisibility";
            final String ASUS_LAUNCHER_EXTRA_APPWIDGET_ID = "appWidgetId";
            Bundle bundle = intent.getExtras();
            String action = intent.getAction();
            // getBoolean returns false when the key is absent, so intents without the visibility
            // extra never reach the refresh branch; any exception in this block is logged as a
            // warning instead of propagating.
            boolean visibility = bundle.getBoolean(ASUS_LAUNCHER_EXTRA_VISIBILITY);
            if (ASUS_LAUNCHER_APPWIDGET_VISIBILITY_CHANGED.equals(action)) {
                if (visibility) {
                    AppWidgetManager appWidgetMgr = AppWidgetManager.getInstance(context);
                    int appWidgetId = bundle.getInt(ASUS_LAUNCHER_EXTRA_APPWIDGET_ID);
                    // Asking the list to reload makes its remote adapter fetch fresh rows each
                    // time the launcher reports the widget as visible again; an absent id extra
                    // yields 0.
                    appWidgetMgr.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_listview);
                    AnalyticsService.recordWidgetVisibility(context);
                }
            }
        } catch (Exception e) {
            Logger.w("occur error when update widget, " + e.toString());
        }
    }

    /**
     * Builds a fresh RemoteViews for one widget from the chosen policy. The VIP counts are read
     * once up front and shared by the no-content and card-list branches. The card-list branch also
     * reads mDisplayUnitToFill, so prepareMosaicoInfo must already have run for the same widget.
     */
    private static RemoteViews buildLayout(Context context, int appWidgetId, WIDGET_RENDERING_POLICY widgetState, int orientation) {

        RemoteViews rv = null;
        VIPInfo infoCount = VIPInfoWatcher.getWatcher(context).getVInfo();
        switch (widgetState) {

            case PROMPT_TO_ENABLE: {
                rv = new RemoteViews(context.getPackageName(),R.layout.widget_enable_error);
                // Rebuilt on every render and kept in the static field, so the click target
                // follows the current EULA check.
                Intent enableIntent = new Intent();
                // When the EULA check reports that a dialog is still required, a tap opens
                // CardDeckActivity; otherwise it opens the settings screen with its task cleared.
                if (SKUFinder.isEULADialogRequried())
                    enableIntent.setClass(context, CardDeckActivity.class);
                else {
                    enableIntent.setClassName("com.teltario.sitd.whatsnext", "com.teltario.sitd.whatsnext.SettingActivity");
                    enableIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
                // Using the widget id as the request code keeps one PendingIntent per widget, and
                // FLAG_UPDATE_CURRENT swaps in the intent built on this pass.
                enablePendingIntnet = PendingIntent.getActivity(context, appWidgetId, enableIntent,PendingIntent.FLAG_UPDATE_CURRENT);
                rv.setOnClickPendingIntent(R.id.widget_layout, enablePendingIntnet);
                rv = setBackGround(context, appWidgetId, rv, R.id.widget_layout);
                break;
            }
            case NO_CONTENT_TO_DISPLAY: {

                    rv = new RemoteViews(context.getPackageName(),R.layout.widget_no_content_to_display);
                    rv = setBackGround(context, appWidgetId, rv, R.id.widget_layout);
                    // When there is any VIP activity, the VIP badges replace the empty-state text.
                    // In the else branch, INVISIBLE hides the label but keeps its space in the
                    // layout, unlike GONE.
                    if (infoCount.getSum() > 0) {
                        rv.setViewVisibility(R.id.no_content_textview, View.GONE);
                        rv.setViewVisibility(R.id.widget_vip_badge_layout, View.VISIBLE);
                        rv.setViewVisibility(R.id.item_label, View.VISIBLE);
                        rv = buildVIPInfobarLayout(context, rv, infoCount);
                    }else {
                        rv.setViewVisibility(R.id.no_content_textview, View.VISIBLE);
                        rv.setViewVisibility(R.id.widget_vip_badge_layout, View.GONE);
                        rv.setViewVisibility(R.id.item_label, View.INVISIBLE);
                    }
                    Intent intentCardDeck = new Intent();
                    intentCardDeck.setClass(context, CardDeckActivity.class);
                    // Request code 0 with FLAG_UPDATE_CURRENT means every widget in this state
                    // shares one PendingIntent to the card deck.
                    PendingIntent pendingCardDeck = PendingIntent.getActivity(context, 0, intentCardDeck, PendingIntent.FLAG_UPDATE_CURRENT);
                    rv.setOnClickPendingIntent(R.id.widget_layout, pendingCardDeck);
                    break;
            }

            default: {
                // Set up the intent that points to the WhatsNextWidgetService that will provide the views for this collection.
                Intent intentService = new Intent(context, WhatsNextWidgetService.class);
                // Add the app widget ID to the intent extras.
                intentService.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                // Android ignores extras when it compares intents. Encoding the whole intent,
                // widget id included, into its data URI makes each widget's service intent
                // distinct, which keeps their list factories apart.
                intentService.setData(Uri.parse(intentService.toUri(Intent.URI_INTENT_SCHEME)));

                rv = new RemoteViews(context.getPackageName(), R.layout.widget_mosaico);
                rv = setBackGround(context, appWidgetId, rv, R.id.widget_mosaico_layout);
                rv.setRemoteAdapter(R.id.widget_listview, intentService);
                // The framework shows the no_content view in place of the list whenever the remote
                // adapter reports zero items.
                rv.setEmptyView(R.id.widget_listview, R.id.no_content);

                // A VIP sum of zero hides the header and all three channel entries and gives the
                // bar a plain background; otherwise buildVIPInfobarLayout decides visibility per
                // channel.
                if (infoCount.getSum() == 0) {
                    rv.setInt(R.id.vip_infobar_layout, "setBackgroundResource", R.drawable.ralink);
                    rv.setViewVisibility(R.id.vip_infobar_header, View.INVISIBLE);
                    rv.setViewVisibility(R.id.vip_infobar_phone, View.INVISIBLE);
                    rv.setViewVisibility(R.id.vip_infobar_sms, View.INVISIBLE);
                    rv.setViewVisibility(R.id.vip_infobar_email, View.INVISIBLE);
                } else {
                    rv = buildVIPInfobarLayout(context, rv, infoCount);
                }

                Intent intent = new Intent("com.teltario.sitd.whatsnext.ACTION_SHOW_CARD_DECK");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // List item clicks combine this template with each item's fill-in intent, so the
                // items themselves supply what gets opened.
                PendingIntent onClickPendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | Intent.FILL_IN_ACTION | Intent.FILL_IN_COMPONENT);
                // Set the pending intent template for the card list
                rv.setPendingIntentTemplate(R.id.widget_listview, onClickPendingIntent);

                // Set error view onclick and pending intent
                Intent enablIntent = new Intent(context, SettingActivity.class);
                // A tap on the empty view opens the settings screen; this local variable shadows
                // the static field of the same name, which is left untouched here.
                PendingIntent enablePendingIntnet = PendingIntent.getActivity(context, 0, enablIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                rv.setOnClickPendingIntent(R.id.no_content, enablePendingIntnet);

                // For example, with 2 units left the mosaic gets the chevron border and a tappable
                // chevron. With exactly 1 unit it gets no border and the chevron is hidden. With 0
                // or fewer units the mask is hidden.
                if (mDisplayUnitToFill >= 1) {
                    int mosaicoBorderResource = -1;
                    if (mDisplayUnitToFill > 1)
                        mosaicoBorderResource = R.drawable.ic_blank_card_chevron;

                    int mosaicoTextResource = getDisplayText(context,orientation);
                    // The bitmap is drawn for the remaining unit count; -1 is passed for the
                    // border or the text when none applies.
                    Bitmap bitmap = ImageUtils.getWidgetMosaicBitmap(context, mDisplayUnitToFill, mosaicoBorderResource, mosaicoTextResource);
                    rv.setImageViewBitmap(R.id.mosaico_mask, bitmap);
                    rv.setViewVisibility(R.id.mosaico_mask, View.VISIBLE);
                    if(mosaicoBorderResource != -1){
                        // Set card deck intent to chevron icon
                        Intent mosaicIconintent = new Intent();
                        mosaicIconintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mosaicIconintent.setClassName("com.teltario.sitd.whatsnext", "com.teltario.sitd.whatsnext.CardDeckActivity");
                        // Item index 0 is passed so the deck opens at its first card.
                        mosaicIconintent.putExtra("com.teltario.sitd.whatsnextwidget.ITEM_INDEX", 0);
                        PendingIntent mosaicIconPendingIntent = PendingIntent.getActivity(context, 0, mosaicIconintent, PendingIntent.FLAG_UPDATE_CURRENT);
                        rv.setViewVisibility(R.id.chevron, View.VISIBLE);
                        rv.setOnClickPendingIntent(R.id.chevron, mosaicIconPendingIntent);
                    }else
                        rv.setViewVisibility(R.id.chevron, View.GONE);
                } else
                    rv.setViewVisibility(R.id.mosaico_mask, View.GONE);

                break;
            }
        }
        return rv;
    }

    /**
     * Turns on the VIP bar and shows one entry per channel with a nonzero count. For example,
     * phone 2, messages 0 and email 1 shows phone and email and hides messages. Each visible entry
     * gets the same hint text and a tap action into its channel.
     */
    private static RemoteViews buildVIPInfobarLayout(Context context, RemoteViews rv, VIPInfo infoCount) {

        int phoneCount = infoCount.getCount(VIPBadgeSource.PHONE);
        int messageCount = infoCount.getCount(VIPBadgeSource.MESSAGE);
        int emailCount = infoCount.getCount(VIPBadgeSource.EMAIL);

        rv.setInt(R.id.vip_infobar_layout, "setBackgroundResource", android.R.color.transparent);
        rv.setViewVisibility(R.id.vip_infobar_header, View.VISIBLE);
        rv.setViewVisibility(R.id.vip_infobar_phone, (phoneCount == 0) ? View.GONE : View.VISIBLE);
        rv.setViewVisibility(R.id.vip_infobar_sms, (messageCount == 0) ? View.GONE : View.VISIBLE);
        rv.setViewVisibility(R.id.vip_infobar_email, (emailCount == 0) ? View.GONE : View.VISIBLE);

        String vipHeader = context.getString(R.string.whatsnext_vip_hint_builder);
        rv.setTextViewText(R.id.vip_infobar_phone, (phoneCount == 0) ? "" : vipHeader);
        rv.setTextViewText(R.id.vip_infobar_sms, (messageCount == 0) ? "" : vipHeader);
        rv.setTextViewText(R.id.vip_infobar_email, (emailCount == 0) ? "" : vipHeader);

        Intent call = new Intent("android.intent.action.ASUS_ENTER_CALL_LOG");
        call.putExtra("showVipOnly", true);
        call.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // All three PendingIntents use request code 1, but they differ in action or component, so
        // Android keeps them as separate PendingIntents.
        PendingIntent pendingCall = PendingIntent.getActivity(context, 1, call, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.vip_infobar_phone, pendingCall);

        Intent message = new Intent("android.intent.action.ASUS_ENTER_MESSAGE_CONVERSATION");
        message.putExtra("showVipOnly", true);
        message.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingMessage = PendingIntent.getActivity(context, 1, message, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.vip_infobar_sms, pendingMessage);

        // The content URI targets the mail app's UI authority with fixed mailbox and account query
        // parameters, and an explicit component opens it.
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("content");
        builder.authority("ui.email.android.com");
        builder.appendQueryParameter("MAILBOX_ID", "-11");
        builder.appendQueryParameter("ACCOUNT_ID", "1152921504606846976");

        Intent mail = new Intent("android.intent.action.MAIN", builder.build());
        mail.setClassName("com.teltario.email", "com.android.email.activity.Welcome");
        mail.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mail.putExtra("LAUNCH_FROM_OTHER_APPLICATION", true);

        PendingIntent pendingMail = PendingIntent.getActivity(context, 1, mail, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.vip_infobar_email, pendingMail);

        return rv;
    }

    /**
     * Chooses the mosaic text overlay, or -1 for none, from the orientation and
     * mDisplayUnitToFill. Landscape needs more than 2 units; portrait shows the text whenever
     * double-cell height mode is off, or when there are more than 2 units. For example, portrait
     * with double-cell mode on and 2 units returns -1.
     */
    private static int getDisplayText(Context context,int orientation){
        int mosaicoTextResource = -1;
        int textCellNumber = 2;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if(mDisplayUnitToFill > textCellNumber)
                mosaicoTextResource = R.drawable.happy_milly;
        }
        else{
            if(! ImageUtils.checkDoubleCellHeightMode(context) || mDisplayUnitToFill > textCellNumber)
                mosaicoTextResource = R.drawable.happy_milly;
        }
        return mosaicoTextResource;
    }

    @Override
        public void onUpdate (Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Logger.i(this, "Prepare to update widgets - " + Arrays.toString(appWidgetIds));
                // The rendering is handed to UpdateService because it queries the content provider
                // and builds bitmaps, which an IntentService does on its own worker thread;
                // KEY_FUNCTION 0 selects the multi-widget path.
                Intent intentStartUpdateService = new Intent(context, UpdateService.class);
        intentStartUpdateService.putExtra("APP_WIDGET_IDS", appWidgetIds);
        intentStartUpdateService.putExtra("KEY_FUNCTION", 0);
        context.startService(intentStartUpdateService);
    }

    /**
     * Queues update requests and handles them one at a time on a worker thread, so each write of
     * mDisplayUnitToFill and the buildLayout call that reads it stay paired for each widget.
     */
    public static class UpdateService extends IntentService {

        public UpdateService() {
            super("WidgetUpdateService");
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            if (intent == null)
                return;

            // The policy is computed once per intent and applied to every widget id in it, because
            // it depends on app-wide state, not on the individual widget.
            WIDGET_RENDERING_POLICY widgetState = getWidgetState(this);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            int orientation = getResources().getConfiguration().orientation;
            // The value 0 comes from onUpdate with an id array, and 1 comes from
            // onAppWidgetOptionsChanged with a single id; anything else, including a missing extra
            // (-1), is ignored.
            int key = intent.getIntExtra("KEY_FUNCTION", -1);
            RemoteViews rv = null;

            switch (key) {
                case 0: {
                    // Retrieve widget ids from the intent
                    int[] appWidgetIds = intent.getIntArrayExtra("APP_WIDGET_IDS");

                    if (appWidgetIds != null && appWidgetIds.length > 0) {
                        boolean listUpdate = false;
                        for (int i = 0; i < appWidgetIds.length; i++) {

                            int height = getWidgetHeight(this, appWidgetIds[i]);
                            int width = getWidgetWidth(this,appWidgetIds[i]);

                            // A widget whose size options read as 0 has no usable size yet, so it
                            // is skipped instead of rendered.
                            if (height <= 0 || width <= 0)
                                continue;

                            int cardListMaxDisplayUnitCount = getCardListDisplayUnitCount(this, appWidgetIds[i]);
                            // Compute how many display units the mosaico has to fill
                            prepareMosaicoInfo(this, appWidgetIds[i], cardListMaxDisplayUnitCount);
                            rv = buildLayout(this, appWidgetIds[i], widgetState, orientation);
                            UtilityTools.safelyUpdateAppWidget(appWidgetManager, appWidgetIds[i], rv);
                            Logger.i(this, "Update widget - " + appWidgetIds[i]);
                            // The event service is started at most once per intent, and only for
                            // the card-list policy, however many widgets were updated.
                            if (widgetState == WIDGET_RENDERING_POLICY.CARD_LIST && !listUpdate) {
                                try {
                                    Thread.sleep(0);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                listUpdate = true;
                                startService(new Intent(this, WhatsNextService.class));
                            }
                        }
                    }
                    break;
                }
                case 1: {
                    // A missing id extra gives -1, which is still passed on to the size queries
                    // and the update call.
                    int appWidgetId = intent.getIntExtra("APP_WIDGET_ID", -1);
                    int cardListMaxDisplayUnitCount = getCardListDisplayUnitCount(this, appWidgetId);
                    // Compute how many display units the mosaico has to fill
                    prepareMosaicoInfo(this, appWidgetId, cardListMaxDisplayUnitCount);
                    rv = buildLayout(this, appWidgetId, widgetState, orientation);
                    UtilityTools.safelyUpdateAppWidget(appWidgetManager, appWidgetId, rv);
                    if (widgetState == WIDGET_RENDERING_POLICY.CARD_LIST) {
                        // A resize can change how many cards fit, so the list is also told to
                        // reload its data.
                        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_listview);
                    }
                    break;
                }
                default:;
            }
        }
    }

    /**
     * Decides the rendering policy. A disabled app gives PROMPT_TO_ENABLE. Otherwise the first
     * upcoming rows are checked, and the result is CARD_LIST if any of them would be shown under
     * the weather preference, else NO_CONTENT_TO_DISPLAY.
     */
    private static WIDGET_RENDERING_POLICY getWidgetState(Context context) {
        WIDGET_RENDERING_POLICY widgetState = null;
        if(! isWhatsNextEnabled(context))
            widgetState = WIDGET_RENDERING_POLICY.PROMPT_TO_ENABLE;
        else{
            long currentTime = Calendar.getInstance().getTimeInMillis();

            // The selection keeps rows that end now or later, with the seven-day and
            // deleted-record restrictions appended as SQL fragments; the count restriction with 5
            // is attached to the sort clause.
            String selection = "END_TIME" + ">=" + currentTime;
            selection += ContentProviderUtils.sevenDaysRestrict(context);
            selection += ContentProviderUtils.deleteRecordRestrict();
            String sortOrder = "TIME" + " ASC";
            sortOrder += ContentProviderUtils.getEventRestricByCount(5);

             Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI, "juice"), new String[] { "TYPE", "EXTRA_INFO" }, selection, null, sortOrder);
             boolean hasContentToDisplay = false;
             if(cursor != null)
             {
                try {
                    // An empty cursor leaves hasContentToDisplay false. The row read here is read
                    // again by each do-while loop before the cursor advances.
                    if(cursor.moveToNext()) {
                        int type = cursor.getInt(cursor.getColumnIndex("TYPE"));
                        String extraInfo = cursor.getString(cursor.getColumnIndex("EXTRA_INFO"));
                        String normalWeatherString = "\"isAbnormalWeather\":false";
                        String showWeatherValue = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.key_show_weather),context.getString(R.string.show_weather_default_value));
                        // In abnormal-only mode, a row counts unless it is type 0 and its
                        // EXTRA_INFO contains the normal-weather flag. For example, two normal
                        // type 0 rows and nothing else give NO_CONTENT_TO_DISPLAY.
                        if(showWeatherValue.equals(context.getString(R.string.show_weather_when_abnormal_weather_value))){
                                do {
                                    type = cursor.getInt(cursor.getColumnIndex("TYPE"));
                                    extraInfo = cursor.getString(cursor.getColumnIndex("EXTRA_INFO"));
                                    if((type == 0 && extraInfo.contains(normalWeatherString))){
                                    }else{
                                        hasContentToDisplay = true;
                                        break;
                                    }
                                }while(cursor.moveToNext());
                            }else if(showWeatherValue.equals(context.getString(R.string.show_weather_none_value))){
                                // With weather hidden, types 0 and 16 never count; any other type
                                // is enough for the widget to show the list.
                                do {
                                    type = cursor.getInt(cursor.getColumnIndex("TYPE"));
                                    if(type == 0 || type == 16){
                                    }else{
                                        hasContentToDisplay = true;
                                        break;
                                    }
                                }while(cursor.moveToNext());
                            }else{
                                // Any other preference value means every row counts, so a single
                                // row is enough.
                                hasContentToDisplay = true;
                        }
                    }
                } finally {
                    // Closing in finally releases the cursor even when reading a row throws.
                    cursor.close();
                }
            }

            if(hasContentToDisplay) {
                widgetState = WIDGET_RENDERING_POLICY.CARD_LIST;
            }else {
                widgetState = WIDGET_RENDERING_POLICY.NO_CONTENT_TO_DISPLAY;
            }

        }
        return widgetState;
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {

        // The widget was resized or its options changed, so only that widget is rebuilt, through
        // KEY_FUNCTION 1.
        Intent intentStartUpdateService = new Intent(context, UpdateService.class);
        intentStartUpdateService.putExtra("APP_WIDGET_ID", appWidgetId);
        intentStartUpdateService.putExtra("KEY_FUNCTION", 1);
        context.startService(intentStartUpdateService);
    }

    @Override
    public void onDisabled(Context context) {
        Logger.d("WhatsNextWidgetProvider.onDisabled()");
        // cancel the list's refresh alarm
        AlarmManager m = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // AlarmManager.cancel removes an alarm only when the given PendingIntent matches the
        // registered one, so this factory method has to produce an intent equal to the one used
        // when the refresh was scheduled.
        m.cancel(RemoteCardDeckFactory.getServicePendingIntent(context));
    }

    private static boolean isWhatsNextEnabled(Context context) {
        return PkgApplication.isEnable(context);
    }

    /**
     * Sets the background image alpha from the per-widget transparency preference, scaled by
     * 255/102 with integer math: 102 gives 255 and 51 gives 127. With no stored value the
     * background is opaque, unless the system color_mask setting equals 1, which makes it fully
     * transparent. Any exception falls back to an opaque drawable on layoutId.
     */
    private static RemoteViews setBackGround(Context context,int mAppWidgetId ,RemoteViews rv,int layoutId ) {
        try {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            int bgval = pref.getInt("WIDGET_TRANSPARENT_BG_ID_" + mAppWidgetId, -1);
            int bgColor = Color.argb(255, 0, 0, 0);
            if (bgval != -1) {
                bgColor = Color.argb(bgval * 255 / 102, 0, 0, 0);
            } else {
                final boolean invertColors = Settings.System.getInt(context.getContentResolver(), "color_mask" ,0) == 1;
                if ( invertColors )
                    bgColor = Color.argb(0, 0, 0, 0);
            }
            rv.setInt(R.id.mosaico_bg, "setImageAlpha", Color.alpha(bgColor));
            rv.setInt(R.id.widget_layout, "setBackgroundColor", context.getResources().getColor(R.color.simple_color_bg));
        } catch (Exception e) {
            Logger.w("can not get system setting, using default background");
            rv.setInt(layoutId, "setBackgroundResource", R.drawable.ralink_non_transparent);
        }
        return rv;
    }

    /**
     * Estimates how many display units the card list leaves empty and stores the remainder in
     * mDisplayUnitToFill. It loads the upcoming rows and rebuilds them as EventInfo objects. It
     * then orders the weather cards through prioritizeWeatherCards, groups the cards with
     * DailyViewAdapter, and sums each group's unit count until the maximum is reached.
     */
    private static void prepareMosaicoInfo(Context context, int mAppWidgetId, int cardListMaxDisplayUnitCount) {

        long currentTime = Calendar.getInstance().getTimeInMillis();

        // Unlike getWidgetState, this query has no count restriction, so every row in the
        // seven-day window is considered.
        String selection = "END_TIME" + ">=" + currentTime + ContentProviderUtils.deleteRecordRestrict();
        selection += ContentProviderUtils.sevenDaysRestrict(context);

        Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI, "juice"), new String[] { "TYPE", "EXTRA_INFO", "END_TIME", "TIME" }, selection, null, ("TIME" + " ASC"));

        List<EventInfo> eventCards = new ArrayList<EventInfo>();
        List<EventInfo> abnormalWeatherEvents = new ArrayList<EventInfo>();
        List<EventInfo> normalWeatherEvents = new ArrayList<EventInfo>();
        List<EventInfo> aqiWeatherEvents = new ArrayList<EventInfo>();
        // When the query returns a null cursor, the whole list height is left to the mosaic.
        if(cursor != null) {
            try {
                int count = cursor.getCount();
                if(count > 0) {
                    while(cursor.moveToNext()) {
                        int type = cursor.getInt(cursor.getColumnIndex("TYPE"));
                        String extraInfo = cursor.getString(cursor.getColumnIndex("EXTRA_INFO"));
                        // Rows without EXTRA_INFO cannot be parsed into cards, so they are
                        // skipped.
                        if (extraInfo == null || extraInfo.isEmpty())
                            continue;

                        switch(type) {
                            case 2:
                            case 3:
                            case 5:
                            case 7:
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                                eventCards.add(CalendarEvent.toEvent(extraInfo, context));
                                break;
                            case 11:
                                // Type 11 events are downgraded with setState(0) when they have no
                                // contact attendees or when the rendering strategy says to draw
                                // them as ordinary events.
                                CalendarEvent event = CalendarEvent.toEvent(extraInfo,context);
                                event.initialContactAttendess(context);
                                if(event.getContactAttendess().isEmpty() || RenderingStrategy.getStrategy().renderAsOrdinaryEvent(event))
                                    event.setState(0);
                                eventCards.add(event);
                                break;
                            case 0:
                                // Type 0 weather cards go into the main list and into either the
                                // abnormal or the normal bucket, and type 16 cards go into the
                                // air-quality bucket; these buckets steer prioritizeWeatherCards.
                                WeatherEvent weatherEvent = WeatherEvent.toEvent(extraInfo, type);
                                eventCards.add(weatherEvent);
                                if(weatherEvent.isAbnormalWeather())
                                    abnormalWeatherEvents.add(weatherEvent);
                                else
                                    normalWeatherEvents.add(weatherEvent);
                                break;
                            case 16:
                                WeatherEvent aqiWeatherEvent = WeatherEvent.toEvent(extraInfo, type);
                                eventCards.add(aqiWeatherEvent);
                                aqiWeatherEvents.add(aqiWeatherEvent);
                                break;
                            default:
                                // Unknown types are logged and left out, so they take up no
                                // display units.
                                Logger.e("Unhandeld card type " + type);
                                break;
                        }
                    }
                }
        }finally {
                cursor.close();
            }


            eventCards = UtilityTools.prioritizeWeatherCards(context ,eventCards,aqiWeatherEvents,abnormalWeatherEvents,normalWeatherEvents);
            // The adapter is used only to group the cards the way the list shows them, so groups,
            // not raw rows, are what get measured.
            DailyViewAdapter mAdapter = new DailyViewAdapter(new WeakReference<Context>(context), null);

            mAdapter.setEventCards(eventCards);

            int cardListOccupiedDisplayUnits = 0;
            for (int groupPosition = 0; groupPosition < mAdapter.getGroupCount(); groupPosition++) {
                EventInfo event = (EventInfo) mAdapter.getGroup(groupPosition);
                boolean eventExpanded = true;
                // Every group is measured as expanded, so the estimate uses each card's expanded
                // size.
                int eventDisplayUnitCount = event.getRequiredDisplayUnitCountInWidget(eventExpanded, context);
                cardListOccupiedDisplayUnits += eventDisplayUnitCount;
                if (cardListOccupiedDisplayUnits >= cardListMaxDisplayUnitCount) {
                    // The card list already fills all display units, so nothing is left for the mosaico.
                    break;
                }
            }
            // For example, a maximum of 7 with groups needing 3 and 2 leaves 2. If a group pushes
            // the sum past the maximum, say 3 and then 5, the result is -1, which buildLayout
            // treats as no mosaic.
            mDisplayUnitToFill = cardListMaxDisplayUnitCount - cardListOccupiedDisplayUnits;
        }else
            mDisplayUnitToFill = cardListMaxDisplayUnitCount;
    }

    /**
     * Converts the widget height into list rows by dividing it by the step size in dp and rounding
     * half up, then counts the rows plus the gaps between them. For example, 400 dp with 100 dp
     * rows gives 4 rows and 7 units. A height of 0 gives -1.
     */
    public static int getCardListDisplayUnitCount(Context context, int appWidgetID) {
        float rowHeightInDp = ImageUtils.convertPixelToDpi(context, context.getResources().getDimension(R.dimen.widget_step_size));
        // check widget height.
        int cellNumInHeight = (int) Math.floor( (getWidgetHeight(context, appWidgetID) / rowHeightInDp) + 0.5f);
        return cellNumInHeight * 2 - 1;
    }

    /**
     * Returns the width in dp: landscape reads the maximum width option and portrait the minimum,
     * and the result is capped at 90% of the screen width. For example, a 400 dp wide screen caps
     * it at 360. Without an options bundle, the cap itself is returned.
     */
    public static int getWidgetWidth(Context context, int appWidgetId) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        Bundle widgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
        int displayWidth = (int)(0.9*context.getResources().getConfiguration().screenWidthDp);
        if (widgetOptions != null) {
            int orientation = context.getResources().getConfiguration().orientation;
            int width = 0;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                width = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
            else
                width = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);

            width = width > displayWidth ? displayWidth : width;
            return width;
        }else
            return displayWidth;
    }

    /**
     * Estimates the dp width left for the event duration text. It converts the widget width to
     * pixels, subtracts the card's paddings and icon sizes (getDimension returns pixels), and
     * converts the result back to dp. The first widget that gives a positive value wins; if none
     * does, the last value is returned, and 199 is returned when there are no ids.
     */
    public static int getEventDurationWidth(Context context,int[] mAppWidgetId){
        float density=context.getResources().getDisplayMetrics().density;
        if(mAppWidgetId == null || mAppWidgetId.length == 0)
            return 199;
        int finalResult = 0;
        for(int i = 0;i < mAppWidgetId.length;i++){
            int result = (int)(getWidgetWidth(context ,mAppWidgetId[i])*density-1.6*context.getResources().getDimension(R.dimen.new_alert_detail_padding_right)- context.getResources().getDimension(R.dimen.image_icon_maxwidth)- context.getResources().getDimension(R.dimen.new_alert_icon_padding)
                    -context.getResources().getDimension(R.dimen.new_alert_icon_padding_right)-context.getResources().getDimension(R.dimen.daily_card_icon_size));
            finalResult = (int) (result / density);
            if(finalResult > 0 )
                break;
        }
        return finalResult;
    }

    /**
     * @return widget height in dp
     */
    public static int getWidgetHeight(Context context, int appWidgetId) {
        // Landscape reads the minimum height option and portrait the maximum, the reverse of
        // getWidgetWidth. The 400 dp default applies only when the manager returns no options
        // bundle; a bundle that lacks the key gives 0.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        Bundle widgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
        int height = 400;    // default height in dp
        if (widgetOptions != null) {
            int orientation = context.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                height = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            else
                height = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        }
        return height;
    }

    @Override
    public void onDeleted (Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // Drops the stored per-widget keys so preferences for deleted widgets do not pile up.
        purgeCardListDisplayUnitCountPrefs(context, appWidgetIds);
    }

    private void purgeCardListDisplayUnitCountPrefs(Context context, int[] appWidgetIds) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = pref.edit();
        for (int appWidgetId : appWidgetIds) {
            editor.remove("WIDGET_HEIGHT_ID_" + appWidgetId);
            editor.remove("WIDGET_TRANSPARENT_BG_ID_" + appWidgetId);
        }
        // commit writes the removals synchronously before the callback returns.
        editor.commit();
    }
}
