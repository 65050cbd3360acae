/*
 * Supplies the rows of a home-screen collection widget from upcoming items in
 * WhatsNextContentProvider. onDataSetChanged queries the provider and wraps the result with
 * WhatsNextCursor into the MatrixCursor newCursor. Outside the new mosaic mode it also works out
 * how many display units the cards leave empty. getCount and getViewAt then read newCursor: list
 * position 0 is a header, position p shows cursor row p-1, and an optional last row is a mosaic
 * filler sized by mDisplayUnitToFill. The cursor position is shared and moved by getViewAt,
 * getCardType and getRequireDisplayUnit, so each of them moves to a row before reading it.
 */
package com.teltario.sitd.whatsnext.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.teltario.sitd.pkgevent.CalendarEvent;
import com.teltario.sitd.pkgevent.RenderingStrategy;
import com.teltario.sitd.pkgevent.WeatherEvent;
import com.teltario.sitd.tool.Formatter;
import com.teltario.sitd.tool.ImageUtils;
import com.teltario.sitd.tool.TimeFormatUtil;
import com.teltario.sitd.whatsnext.Logger;
import com.teltario.sitd.whatsnext.R;
import com.teltario.sitd.whatsnext.contentprovider.ContentProviderUtils;
import com.teltario.sitd.whatsnext.contentprovider.WhatsNextContentProvider;
import com.teltario.sitd.whatsnext.contentprovider.WhatsNextCursor;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the widget id from the creating intent and the cursor that onDataSetChanged rebuilds, and
 * turns each cursor row into a RemoteViews card chosen by its TYPE column.
 */
class StackRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Result of getEventDurationTextSize. fontSize holds a dimen resource id, not a pixel size;
     * getViewAt resolves it with getDimension. addSpace tells getViewAt to replace the
     * widget_join_to string in the date range with widget_join_to_space.
     */
    static class SetFontSize {
        public int fontSize;
        public boolean addSpace;
    }


    private Context mContext;
    private Cursor mCursor;
    /**
     * Falls back to INVALID_APPWIDGET_ID when the intent has no id. It is only used to read this
     * widget's size options in onDataSetChanged.
     */
    private int mAppWidgetId;

    /**
     * Number of display units left empty below the cards; only values above zero add a filler row.
     * onDataSetChanged recomputes it only when the new mosaic mode is off, and getCount and
     * getViewAt ignore it while that mode is on.
     */
    private int mDisplayUnitToFill = 0;
    /**
     * Row source for getCount and getViewAt, rebuilt on each onDataSetChanged and closed in
     * onDestroy. Because its position is shared, code reading it must call moveToPosition first
     * rather than rely on where another method left it.
     */
    private MatrixCursor newCursor;
    /**
     * Only stores the context and widget id; no querying happens until the host calls
     * onDataSetChanged.
     */
    public StackRemoteViewsFactory(
            Context context, Intent intent) {
        mContext = context;
        mAppWidgetId = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        Logger.d("WhatsNextWidgetService.StackRemoteViewsFactory(), appWidgetId:" + mAppWidgetId);
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
        // Both cursors are closed and nulled so that any later getCount or getViewAt sees the
        // empty state instead of a closed cursor.
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
        if (newCursor != null) {
            newCursor.close();
            newCursor = null;
        }
    }

    @Override
    public int getCount() {
        // The count adds one for the header at position 0, plus one more for the filler row when
        // mosaic mode is off and units remain. Example: 5 cursor rows with mDisplayUnitToFill 2
        // gives 7; the same rows in new mosaic mode give 6.
        int newCardCount = 0;

        if(newCursor != null && newCursor.getCount() != 0){
            try {
                newCardCount = (!isNewMosaicMode && mDisplayUnitToFill > 0)? newCursor.getCount() + 2 : newCursor.getCount() + 1;
            }catch (Exception e){
                Logger.w("Some error happen when fetching card list.");
                refleshWholeWidgetLayout();
            }
        }else{
            Logger.w("Some error happen when fetching card list");
            refleshWholeWidgetLayout();
        }
        return newCardCount;
    }

    /**
     * Sends ACTION_APPWIDGET_UPDATE straight to WhatsNextWidgetProvider carrying the ids of every
     * instance of that provider, not only mAppWidgetId, so all of those widgets are refreshed.
     */
    private void refleshWholeWidgetLayout(){
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
        ComponentName thisWidget = new ComponentName(mContext, WhatsNextWidgetProvider.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(
                new ComponentName(mContext, WhatsNextWidgetProvider.class));
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        intent.setComponent(thisWidget);
        mContext.sendBroadcast(intent);
    }

    /**
     * Re-read from ImageUtils.checkNewMosaicMode at the start of each onDataSetChanged. While
     * true, no filler row is counted or rendered.
     */
    private boolean isNewMosaicMode = false;
    /**
     * Picks one of three row kinds: the header at position 0, the filler at the last position, and
     * otherwise a card built from cursor row position-1. Cards share a pattern: a layout chosen by
     * TYPE and by whether the card is the first one, a title, a countdown view nested into the
     * whatsnext_tag_place slot, and a fill-in click intent carrying the cursor index.
     */
    @Override
    public RemoteViews getViewAt(int position) {

        RemoteViews row;

        Logger.d("WhatsNextWidgetService.getViewAt(" + position + ")");

        // A null row is returned when there is no data; getCount reports 0 in the same state, so
        // normally no position is asked for.
        if(newCursor == null || newCursor.getCount() == 0){
            Logger.w(this, "Some error happen when fetching card list.");
            row = null;
        }else if(position == 0) {
            row = new RemoteViews(
                    mContext.getPackageName(),
                    R.layout.listitem_whatsnext_head);
        }else if(!isNewMosaicMode && mDisplayUnitToFill > 0 && position == getCount() - 1) {
            // Values 1 to 8 select one-row filler layouts of that width, and 10 to 17 select
            // two-row layouts of width 1 to 8. Any other value, such as 9 or 18, falls back to
            // layout_widget_mosaic_layout.
            switch(mDisplayUnitToFill){
                case 1:row = new RemoteViews(mContext.getPackageName(), R.layout.layout_widget_mosaic_1x1_layout); break;
                case 2:row = new RemoteViews(mContext.getPackageName(), R.layout.layout_widget_mosaic_2x1_layout); break;
                case 3:row = new RemoteViews(mContext.getPackageName(), R.layout.layout_widget_mosaic_3x1_layout); break;
                case 4:row = new RemoteViews(mContext.getPackageName(), R.layout.layout_widget_mosaic_4x1_layout); break;
                case 5:row = new RemoteViews(mContext.getPackageName(), R.layout.layout_widget_mosaic_5x1_layout); break;
                case 6:row = new RemoteViews(mContext.getPackageName(), R.layout.layout_widget_mosaic_6x1_layout); break;
                case 7:row = new RemoteViews(mContext.getPackageName(), R.layout.layout_widget_mosaic_7x1_layout); break;
                case 8:row = new RemoteViews(mContext.getPackageName(), R.layout.layout_widget_mosaic_8x1_layout); break;
                case 10:row = new RemoteViews(mContext.getPackageName(), R.layout.layout_widget_mosaic_1x2_layout); break;
                case 11:row = new RemoteViews(mContext.getPackageName(), R.layout.layout_widget_mosaic_2x2_layout); break;
                case 12:row = new RemoteViews(mContext.getPackageName(), R.layout.layout_widget_mosaic_3x2_layout); break;
                case 13:row = new RemoteViews(mContext.getPackageName(), R.layout.layout_widget_mosaic_4x2_layout); break;
                case 14:row = new RemoteViews(mContext.getPackageName(), R.layout.layout_widget_mosaic_5x2_layout); break;
                case 15:row = new RemoteViews(mContext.getPackageName(), R.layout.layout_widget_mosaic_6x2_layout); break;
                case 16:row = new RemoteViews(mContext.getPackageName(), R.layout.layout_widget_mosaic_7x2_layout); break;
                case 17:row = new RemoteViews(mContext.getPackageName(), R.layout.layout_widget_mosaic_8x2_layout); break;
                default :row = new RemoteViews(mContext.getPackageName(), R.layout.layout_widget_mosaic_layout);break;
            }
            row.setImageViewResource(R.id.imgbtn_mosaic, R.drawable.asus_ic_gallery_roger);
            Intent whatsnextIntent = new Intent();
            Bundle whatsnextExtras = new Bundle();
            // The filler's click extra is always 0, under the same key the cards use for their
            // cursor index.
            whatsnextExtras.putInt("com.teltario.sitd.whatsnextwidget.CLICK", 0);
            whatsnextIntent.putExtras(whatsnextExtras);
            row.setOnClickFillInIntent(R.id.img_root_layout, whatsnextIntent);
        }else {
            // The header occupies list position 0, so the cursor index is one less than the list
            // position.
            final int mPosition = position - 1;
            boolean bQueryFirstInTheDay = false;
            // getCardType moves the shared cursor, so it must run before the
            // moveToPosition(mPosition) below. When the first cursor row has type 99, the card at
            // mPosition 1 is treated as the first card and gets the larger layouts.
            if (getCardType(0) == 99){
                bQueryFirstInTheDay = true;
            }

            // These defaults remain when the row cannot be reached. Type -1 then lands in the
            // default warning card.
            int type = -1;
            long time = 0;
            long endTime = 0;
            String title = "";
            String extraInfo = "";
            String location = "";

            String contentDateRange = "";

            if (newCursor.moveToPosition(mPosition)) {
                type = newCursor.getInt(newCursor.getColumnIndex("TYPE"));
                time = newCursor.getLong(newCursor.getColumnIndex("TIME"));
                endTime = newCursor.getLong(newCursor.getColumnIndex("END_TIME"));
                title = newCursor.getString(newCursor.getColumnIndex("TITLE"));
                if (title == null) title = "";
                extraInfo = newCursor.getString(newCursor.getColumnIndex("EXTRA_INFO"));
            }

            // This default size is kept when extraInfo fails to parse as JSON. The empty catch
            // below also leaves contentDateRange and location empty in that case.
            float eventDurationTextSize = mContext.getResources().getDimension(R.dimen.whatsnext_widget_event_duration_3);
            try {
                // extraInfo must hold an "endTime" value. Without it, getLong throws and the rest
                // of this block is skipped.
                JSONObject e = new JSONObject(extraInfo);
                long longEndTime = e.getLong("endTime");
                int flags = mContext.getResources().getInteger(R.integer.calendar_date_range_time_flags);
                CalendarEvent event = CalendarEvent.toEvent(extraInfo);

                // Without "startDate" the range is built from the cursor's TIME and END_TIME. The
                // first regex puts a space before AM/PM ("9AM" becomes "9 AM"), and the second
                // drops a leading zero before a digit and colon ("09:30" becomes "9:30").
                if ((!e.has("startDate"))) {
                    contentDateRange = DateUtils.formatDateRange(mContext, time, endTime, Formatter
                            .getNormalizedFormatterFlags(flags)).replaceAll("([0-9])(AM|PM)","$1 $2").replaceAll("([0])([0-9])(:)","$2$3");
                    // This call passes the list position, while the size lookup below passes
                    // mPosition. getEventDurationTextSize does not read its position argument, so
                    // both calls yield the same addSpace.
                    if (getEventDurationTextSize(mContext, position, time, endTime, event.isAllDay()).addSpace) {
                        contentDateRange = contentDateRange.replaceAll(mContext.getResources().getString(R.string.widget_join_to), mContext.getResources().getString(R.string.widget_join_to_space));
                    }
                    // When TimeFormatUtil reports its KitKat case for this range, the pattern it
                    // returns is removed from the formatted text.
                    if(TimeFormatUtil.isKitKatIssue(time, endTime)){
                        String kitKatDatePattern = TimeFormatUtil.getKitKatIssueRegular(mContext, time, endTime);
                        contentDateRange = contentDateRange.replaceAll(kitKatDatePattern, "");
                    }

                } else {
                    // Items with "startDate" are formatted by formatDateRange, which parses
                    // startDate and endDate as local dates. A missing endDate throws
                    // JSONException, which skips the rest of this block.
                    if (getEventDurationTextSize(mContext, position, time, endTime, event.isAllDay()).addSpace) {
                        contentDateRange = formatDateRange(e).replaceAll(mContext.getResources().getString(R.string.widget_join_to), mContext.getResources().getString(R.string.widget_join_to_space));
                    } else {
                        contentDateRange = formatDateRange(e);
                    }
                }
                // The size uses the JSON endTime rather than the cursor END_TIME. It is converted
                // to pixels here and is applied only to the first normal calendar card, where
                // setTextViewTextSize is called with unit 0, which is TypedValue.COMPLEX_UNIT_PX.
                SetFontSize resources = getEventDurationTextSize(mContext, mPosition, time, longEndTime, event.isAllDay());
                eventDurationTextSize = mContext.getResources().getDimension(resources.fontSize);
                location = e.optString("location");
            } catch (JSONException e) {
            }
            // Milliseconds until the item starts; negative once it has begun. formatRemainingTime
            // is given seconds plus the start time and returns "<amount> <unit>". In that result,
            // "-1" as the amount selects the today countdown, and the unit is either a plurals
            // resource id written in digits or literal unit text.
            long remainingTime = time - Calendar.getInstance().getTimeInMillis();
            String remaining = "-1";
            String remainingUnit = "";
            String remainingString = TimeFormatUtil.formatRemainingTime(remainingTime / 1000L, time);
            try{
                // remaining keeps "-1" unless the first token is read here.
                remaining = remainingString.split(" ")[0];
            }catch (NumberFormatException e) {
            }
            try{
                // A numeric unit other than -1 is used as a plurals resource id, with the quantity
                // truncated from the amount: "2.5" uses quantity 2. A non-numeric unit is used as
                // text as it is, and any other failure leaves remainingUnit empty.
                int unit = Integer.parseInt(remainingString.split(" ")[1]);
                if(unit != -1) remainingUnit = mContext.getResources().getQuantityString(unit,(int)Double.parseDouble(remaining));

            }catch (NumberFormatException e) {
                remainingUnit = remainingString.split(" ")[1];
            }catch(Exception e){

            }
            // Start time of the previous cursor row, or -1 for the first row. Cards compare it
            // through checkDuplicateTime to hide a countdown that repeats the previous card's.
            // Reading it moves the cursor away from mPosition, so everything below uses only the
            // locals read earlier.
            long keeps_time = -1;
            try {
                if(newCursor.moveToPosition(mPosition-1)){
                    keeps_time = newCursor.getLong(newCursor.getColumnIndex("TIME"));
                }
            }catch (Exception e){}

            switch(type) {
                // Types 0 and 16 are rendered entirely by WeatherEvent, which receives the same
                // first-card information and previous time as the other cards.
                case 0:
                case 16: {
                    WeatherEvent weatherEvent = WeatherEvent.toEvent(extraInfo);
                    row = weatherEvent.renderAsWidgetCard(mContext, mPosition, keeps_time, bQueryFirstInTheDay);
                    return row;
                }
                case 11: {
                    new Intent();
                    new Bundle();
                    // Attendees are loaded from the context before the check. Only a card with
                    // attendees is rendered by CalendarEvent itself, from a second parse of
                    // extraInfo.
                    CalendarEvent lateCard = CalendarEvent.toEvent(extraInfo);
                    lateCard.initialContactAttendess(mContext);
                    if (!lateCard.getContactAttendess().isEmpty()) {
                        row = CalendarEvent.toEvent(extraInfo)
                                .renderAsWidgetCard(mContext, mPosition, keeps_time, bQueryFirstInTheDay);
                        return row;
                    }
                }
                // without attendees it is shown as a regular calendar event card
                case 3:
                case 7:
                case 15: {
                    CalendarEvent event = CalendarEvent.toEvent(extraInfo);
                    // A row that does not parse as a calendar event breaks out of the switch, and
                    // the method returns null for it.
                    if (event == null) {
                        row = null;
                        Logger.e("This block should not happened.");
                        break;
                    }

                    // Items that CalendarEvent classes as early events relative to the current
                    // strategy's cutting point get the tagged layout with the early-event label.
                    if (event
                            .isTomorrowEarlyEvent(RenderingStrategy.getStrategy()
                                    .getEarlyEventCuttingPoint())) {
                        // The first card uses the small-tag layout with the label split over two
                        // lines and a location line. Later cards use the large-tag layout with the
                        // label joined into one text and no location.
                        if (mPosition == 0 || (mPosition == 1 && bQueryFirstInTheDay)) {
                            row = new RemoteViews(
                                    mContext.getPackageName(),
                                    R.layout.listitem_whatsnext_abnormal_state_small_tag_layout);
                            row.removeAllViews(R.id.whatsnext_tag_place);
                            if (title.isEmpty()) title = mContext.getString(R.string.empty_card_title);
                            row.setTextViewText(R.id.whatsnext_self_card_title, title);
                            row.setTextViewText(R.id.whatsnext_abnormal_tag_1st_line, mContext.getString(R.string.self_card_early_event_tag));
                            row.setTextViewText(R.id.whatsnext_abnormal_tag_2nd_line, mContext.getString(R.string.self_card_early_event_tag_1st_line_last_character));

                            row.setTextViewText(R.id.whatsnext_event_duration, contentDateRange);
                            if (location != null && location.length() > 0) {
                                row.setTextViewText(R.id.whatsnext_event_location, location);
                                row.setViewVisibility(R.id.whatsnext_event_location, View.VISIBLE);
                            } else {
                                row.setViewVisibility(R.id.whatsnext_event_location, View.GONE);
                            }
                        } else {
                            row = new RemoteViews(
                                    mContext.getPackageName(),
                                    R.layout.listitem_whatsnext_abnormal_state_large_tag_layout);
                            row.removeAllViews(R.id.whatsnext_tag_place);
                            if (title.isEmpty())
                                title = mContext.getString(R.string.empty_card_title);

                            row.setTextViewText(
                                    R.id.whatsnext_self_card_title, title);

                            row.setTextViewText(
                                    R.id.whatsnext_abnormal_tag_large,
                                    mContext.getString(R.string.self_card_early_event_tag)
                                            + mContext.getString(R.string.self_card_early_event_tag_1st_line_last_character));

                            row.setTextViewText(
                                    R.id.whatsnext_event_duration, contentDateRange);
                        }
                        // The countdown view is chosen from the remaining text. "-1" gives the
                        // today layout. A numeric unit gives the half-day layout when the amount
                        // ends in ".5", showing the integer part ("2.5" shows "2"), and the
                        // one-day layout otherwise. A text unit gives the multi-day layout.
                        RemoteViews rv_event;
                        if(remaining.equals("-1")){
                            rv_event  = new RemoteViews(mContext.getPackageName(), R.layout.layout_countdown_today_event);
                            rv_event.setTextViewText(R.id.countdown_number_muliday, mContext.getString(R.string.whatsnext_remaining_time_today));
                        }else if(TextUtils.isDigitsOnly(remainingString.split(" ")[1])) {
                            if(remaining.endsWith(".5")){
                                rv_event  = new RemoteViews(mContext.getPackageName(), R.layout.layout_countdown_halfoneday_event);
                                rv_event.setTextViewText(R.id.countdown_number_muliday,remaining.substring(0,remaining.length()-2) );
                            }else {
                                rv_event = new RemoteViews(mContext.getPackageName(), R.layout.layout_countdown_oneday_event);
                                rv_event.setTextViewText(R.id.countdown_number_muliday, remaining);
                            }
                            rv_event.setTextViewText(R.id.countdown_string_muliday, remainingUnit);
                        }else {
                            rv_event = new RemoteViews(mContext.getPackageName(), R.layout.layout_countdown_muliday_event);
                            rv_event.setTextViewText(R.id.countdown_number_muliday,remaining);
                            rv_event.setTextViewText(R.id.countdown_string_muliday, remainingUnit);
                        }

                        // The tag slot was emptied with removeAllViews above, so the countdown is
                        // the only child even if the row object is reused.
                        row.addView(R.id.whatsnext_tag_place,rv_event);
                        // The first card never hides its countdown. A later card that
                        // checkDuplicateTime matches with the previous card's start has the
                        // countdown texts blanked; the ids are set on the outer row and reach
                        // views inside the nested countdown.
                        if(mPosition != 0 && TimeFormatUtil.checkDuplicateTime(mContext, time, keeps_time)){
                            row.setTextViewText(R.id.countdown_number_muliday , "");
                            row.setTextViewText(R.id.countdown_string_muliday, "");
                            if(remaining.endsWith(".5"))
                                row.setTextViewText(R.id.countdown_number_halfhour_endignore, "");
                        }
                        Intent whatsnextIntent = new Intent();
                        Bundle whatsnextExtras = new Bundle();
                        // The extra carries mPosition, the cursor index, not the list position.
                        // The host merges this fill-in intent with the collection's template
                        // intent when the panel is tapped.
                        whatsnextExtras.putInt("com.teltario.sitd.whatsnextwidget.CLICK", mPosition);
                        whatsnextIntent.putExtras(whatsnextExtras);
                        row.setOnClickFillInIntent(R.id.whatsnext_widget_summary_root_panel, whatsnextIntent);
                    } else {
                        // For the first card, all-day items spanning years in portrait get the
                        // two-line noallday_crossyear layout, and all other all-day items get
                        // allday_crossyear. Timed items get allday_crossyear only when
                        // isSingleLineTime holds. getRequireDisplayUnit applies the same tests to
                        // decide isOneCell, so the two must change together.
                        if (mPosition == 0 || (mPosition == 1 && bQueryFirstInTheDay)) {
                            if(event.isAllDay()){
                                if(TimeFormatUtil.isCrossYear(time,endTime)) {
                                    int orientation = mContext.getResources().getConfiguration().orientation;
                                    if(orientation == Configuration.ORIENTATION_PORTRAIT) {
                                        row = new RemoteViews(mContext.getPackageName(), R.layout.listitem_whatsnext_normal_state_noallday_crossyear);
                                    }else {
                                        row = new RemoteViews(mContext.getPackageName(), R.layout.listitem_whatsnext_normal_state_allday_crossyear);
                                    }
                                }else {
                                    row = new RemoteViews(mContext.getPackageName(), R.layout.listitem_whatsnext_normal_state_allday_crossyear);
                                }
                            }else {
                                if(TimeFormatUtil.isSingleLineTime(time,endTime)) {
                                    row = new RemoteViews(mContext.getPackageName(), R.layout.listitem_whatsnext_normal_state_allday_crossyear);
                                }else {
                                    row = new RemoteViews(mContext.getPackageName(), R.layout.listitem_whatsnext_normal_state_noallday_crossyear);
                                }
                            }
                            row.setTextViewText(R.id.whatsnext_event_duration, contentDateRange);

                            // Only this first-card layout receives the size from
                            // getEventDurationTextSize. Later cards keep the size from their
                            // layout.
                            row.setTextViewTextSize(R.id.whatsnext_event_duration, 0, eventDurationTextSize);
                        } else {
                            // Cards after the first always use the plain normal-state layout,
                            // whatever the range looks like.
                            row = new RemoteViews(
                                    mContext.getPackageName(),
                                    R.layout.listitem_whatsnext_normal_state_layout);
                            row.setTextViewText(R.id.whatsnext_event_duration, contentDateRange);
                        }
                        if (location != null && location.length() > 0) {
                            row.setTextViewText(R.id.whatsnext_event_location, location);
                            row.setViewVisibility(R.id.whatsnext_event_location, View.VISIBLE);
                        } else {
                            row.setViewVisibility(R.id.whatsnext_event_location, View.GONE);
                        }
                        // The slot is cleared here and then filled with the countdown below, so
                        // this card ends with exactly one countdown child.
                        row.removeAllViews(R.id.whatsnext_tag_place);
                        Intent whatsnextIntent = new Intent();
                        Bundle whatsnextExtras = new Bundle();
                        whatsnextExtras.putInt("com.teltario.sitd.whatsnextwidget.CLICK", mPosition);
                        whatsnextIntent.putExtras(whatsnextExtras);
                        row.setOnClickFillInIntent(R.id.whatsnext_widget_summary_root_panel, whatsnextIntent);

                        if (title.isEmpty())
                            title = mContext.getString(R.string.empty_card_title);

                        row.setTextViewText(R.id.whatsnext_self_card_title, title);

                        // Same countdown choice as the early-event branch: today, half-day,
                        // one-day or multi-day, decided by the amount and the kind of unit.
                        RemoteViews rv_event ;
                        if(remaining.equals("-1")){
                            rv_event  = new RemoteViews(mContext.getPackageName(), R.layout.layout_countdown_today_event);
                            rv_event.setTextViewText(R.id.countdown_number_muliday, mContext.getString(R.string.whatsnext_remaining_time_today));
                        }else if(TextUtils.isDigitsOnly(remainingString.split(" ")[1])) {
                            if(remaining.endsWith(".5")){
                                rv_event  = new RemoteViews(mContext.getPackageName(), R.layout.layout_countdown_halfoneday_event);
                                rv_event.setTextViewText(R.id.countdown_number_muliday,remaining.substring(0,remaining.length()-2) );
                            }else {
                                rv_event = new RemoteViews(mContext.getPackageName(), R.layout.layout_countdown_oneday_event);
                                rv_event.setTextViewText(R.id.countdown_number_muliday, remaining);
                            }
                            rv_event.setTextViewText(R.id.countdown_string_muliday, remainingUnit);
                        }else {
                            rv_event = new RemoteViews(mContext.getPackageName(), R.layout.layout_countdown_muliday_event);
                            rv_event.setTextViewText(R.id.countdown_number_muliday,remaining);
                            rv_event.setTextViewText(R.id.countdown_string_muliday, remainingUnit);
                        }

                        row.addView(R.id.whatsnext_tag_place,rv_event);

                        // As for the other cards, the first card always keeps its countdown, and a
                        // later card sharing the previous start time has it blanked.
                        if(mPosition != 0 && TimeFormatUtil.checkDuplicateTime(mContext, time, keeps_time)){
                            row.setTextViewText(R.id.countdown_number_muliday , "");
                            row.setTextViewText(R.id.countdown_string_muliday, "");
                            if(remaining.endsWith(".5"))
                                row.setTextViewText(R.id.countdown_number_halfhour_endignore, "");
                        }
                    }
                    return row;
                }
                // Type 14 repeats the early-event structure, with the task prefix strings as the
                // label: split over two lines on the first card, joined in the large tag on later
                // cards.
                case 14:{
                    if (mPosition == 0|| (mPosition == 1 && bQueryFirstInTheDay)) {
                        row = new RemoteViews(
                                mContext.getPackageName(),
                                R.layout.listitem_whatsnext_abnormal_state_small_tag_layout);
                        row.removeAllViews(R.id.whatsnext_tag_place);
                        if (title.isEmpty())
                            title = mContext.getString(R.string.empty_card_title);
                        row.setTextViewText(R.id.whatsnext_self_card_title, title);
                        row.setTextViewText(R.id.whatsnext_abnormal_tag_1st_line, mContext.getString(R.string.whatsnext_tag_task_prefix));
                        row.setTextViewText(R.id.whatsnext_abnormal_tag_2nd_line, mContext.getString(R.string.whatsnext_tag_task_prefix_last_character));
                        row.setTextViewText(R.id.whatsnext_event_duration, contentDateRange);
                        if (location != null && location.length() > 0) {
                            row.setTextViewText(R.id.whatsnext_event_location, location);
                            row.setViewVisibility(R.id.whatsnext_event_location, View.VISIBLE);
                        } else {
                            row.setViewVisibility(R.id.whatsnext_event_location, View.GONE);
                        }
                    } else {
                        row = new RemoteViews(
                                mContext.getPackageName(),
                                R.layout.listitem_whatsnext_abnormal_state_large_tag_layout);

                        row.removeAllViews(R.id.whatsnext_tag_place);
                        if (title.isEmpty())
                            title = mContext.getString(R.string.empty_card_title);
                        row.setTextViewText(R.id.whatsnext_self_card_title, title);
                        row.setTextViewText(R.id.whatsnext_event_duration, contentDateRange);
                        row.setTextViewText(R.id.whatsnext_abnormal_tag_large, mContext.getString(R.string.whatsnext_tag_task_prefix)
                                + mContext.getString(R.string.whatsnext_tag_task_prefix_last_character));
                    }

                    RemoteViews rv_event ;
                    // Same four-way countdown choice as for calendar cards.
                    if(remaining.equals("-1")){
                        rv_event  = new RemoteViews(mContext.getPackageName(), R.layout.layout_countdown_today_event);
                        rv_event.setTextViewText(R.id.countdown_number_muliday, mContext.getString(R.string.whatsnext_remaining_time_today));
                    }else if(TextUtils.isDigitsOnly(remainingString.split(" ")[1])) {
                        //check is half one day case
                        if(remaining.endsWith(".5")){
                            rv_event  = new RemoteViews(mContext.getPackageName(), R.layout.layout_countdown_halfoneday_event);
                            rv_event.setTextViewText(R.id.countdown_number_muliday,remaining.substring(0,remaining.length()-2) );
                        }else {
                            rv_event = new RemoteViews(mContext.getPackageName(), R.layout.layout_countdown_oneday_event);
                            rv_event.setTextViewText(R.id.countdown_number_muliday, remaining);
                        }
                        rv_event.setTextViewText(R.id.countdown_string_muliday, remainingUnit);
                    }else {
                        rv_event = new RemoteViews(mContext.getPackageName(), R.layout.layout_countdown_muliday_event);
                        rv_event.setTextViewText(R.id.countdown_number_muliday,remaining);
                        rv_event.setTextViewText(R.id.countdown_string_muliday, remainingUnit);
                    }

                    row.addView(R.id.whatsnext_tag_place,rv_event);
                    // A later card whose start duplicates the previous card's has its countdown
                    // blanked; the first card always keeps it.
                    if(mPosition != 0 && TimeFormatUtil.checkDuplicateTime(mContext, time, keeps_time)){
                        row.setTextViewText(R.id.countdown_number_muliday , "");
                        row.setTextViewText(R.id.countdown_string_muliday, "");
                        if(remaining.endsWith(".5"))
                            row.setTextViewText(R.id.countdown_number_halfhour_endignore, "");
                    }
                    Intent whatsnextIntent = new Intent();
                    Bundle whatsnextExtras = new Bundle();
                    whatsnextExtras.putInt("com.teltario.sitd.whatsnextwidget.CLICK", mPosition);
                    whatsnextIntent.putExtras(whatsnextExtras);
                    row.setOnClickFillInIntent(R.id.whatsnext_widget_summary_root_panel, whatsnextIntent);
                    return row;
                }
                case 12:
                case 13: {
                    // Types 12 and 13 use the full anniversary layout as the first card and the
                    // small one otherwise. The title format is celebration_title_format_1 for type
                    // 12 and celebration_title_format_2 for type 13.
                    if(mPosition == 0 || (mPosition == 1 && bQueryFirstInTheDay)) {
                        row = new RemoteViews(
                                mContext.getPackageName(),
                                R.layout.layout_widget_anniversary);
                    }else {
                        row = new RemoteViews(
                                mContext.getPackageName(),
                                R.layout.layout_widget_anniversary_small);
                    }
                    row.removeAllViews(R.id.whatsnext_tag_place);
                    Intent whatsnextIntent = new Intent();
                    Bundle whatsnextExtras = new Bundle();
                    whatsnextExtras.putInt("com.teltario.sitd.whatsnextwidget.CLICK", mPosition);
                    whatsnextIntent.putExtras(whatsnextExtras);
                    row.setOnClickFillInIntent(R.id.whatsnext_widget_summary_root_panel, whatsnextIntent);
                    row.setTextViewText(R.id.anniversary_title, String.format(mContext.getString(
                            type == 12 ? R.string.celebration_title_format_1 : R.string.celebration_title_format_2), title));
                    // The hint is always built with false, while the content passes whether this
                    // is not the first cursor row, so later cards may get different wording from
                    // CalendarEvent.
                    String celebrationHint = CalendarEvent.getCelebrationHint(mContext, type, time, title, false);
                    String celebrationContent = CalendarEvent.getCelebrationHintContent(mContext, type, time, title, mPosition > 0);
                    row.setTextViewText(R.id.whatsnext_self_card_title, celebrationHint);
                    row.setTextViewText(R.id.anniversary_linetwo, celebrationContent);
                    // The pattern uses the default locale and time zone; a start on the fifth of
                    // March shows "3/5".
                    SimpleDateFormat sdf = new SimpleDateFormat("M/d");
                    String currentDate = sdf.format(Long.valueOf(time));
                    row.setTextViewText(R.id.anniversary_linethree, currentDate);

                    RemoteViews rv_anniversary;
                    // Same countdown choice as the other cards, placed into the anniversary
                    // layout's tag slot.
                    if(remaining.equals("-1")){
                        rv_anniversary  = new RemoteViews(mContext.getPackageName(), R.layout.layout_countdown_today_event);
                        rv_anniversary.setTextViewText(R.id.countdown_number_muliday, mContext.getString(R.string.whatsnext_remaining_time_today));
                    }else if(TextUtils.isDigitsOnly(remainingString.split(" ")[1])) {
                        //check is half one day case
                        if(remaining.endsWith(".5")){
                            rv_anniversary  = new RemoteViews(mContext.getPackageName(), R.layout.layout_countdown_halfoneday_event);
                            rv_anniversary.setTextViewText(R.id.countdown_number_muliday,remaining.substring(0,remaining.length()-2) );
                        }else {
                            rv_anniversary = new RemoteViews(mContext.getPackageName(), R.layout.layout_countdown_oneday_event);
                            rv_anniversary.setTextViewText(R.id.countdown_number_muliday, remaining);
                        }
                        rv_anniversary.setTextViewText(R.id.countdown_string_muliday, remainingUnit);
                    }else {
                        rv_anniversary = new RemoteViews(mContext.getPackageName(), R.layout.layout_countdown_muliday_event);
                        rv_anniversary.setTextViewText(R.id.countdown_number_muliday,remaining);
                        rv_anniversary.setTextViewText(R.id.countdown_string_muliday, remainingUnit);
                    }


                    row.addView(R.id.whatsnext_tag_place,rv_anniversary);

                    // Again only later cards that share the previous card's start time lose their
                    // countdown text.
                    if(mPosition != 0 && TimeFormatUtil.checkDuplicateTime(mContext, time, keeps_time)){
                        row.setTextViewText(R.id.countdown_number_muliday , "");
                        row.setTextViewText(R.id.countdown_string_muliday, "");
                        if(remaining.endsWith(".5"))
                            row.setTextViewText(R.id.countdown_number_halfhour_endignore, "");
                    }
                    return row;
                }
                case 99: {
                    // Type 99 rows are date separators without a countdown. They show the weekday
                    // and date, or the tomorrow string when checkDaysBetweenNow returns 1.
                    row = new RemoteViews(mContext.getPackageName(), R.layout.listitem_whatsnext_date_card);
                    String content = DateUtils.formatDateTime(
                            mContext, time, Formatter.getNormalizedFormatterFlags(DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY));
                    if(TimeFormatUtil.checkDaysBetweenNow(time)==1){
                        content = mContext.getString(R.string.card_group_tomorrow);
                    }
                    row.setTextViewText(R.id.whatsnext_date_card_content, content);
                    Intent whatsnextIntent = new Intent();
                    Bundle whatsnextExtras = new Bundle();
                    whatsnextExtras.putInt("com.teltario.sitd.whatsnextwidget.CLICK", mPosition);
                    whatsnextIntent.putExtras(whatsnextExtras);
                    row.setOnClickFillInIntent(R.id.whatsnext_widget_summary_root_panel, whatsnextIntent);

                    return row;
                }
                default: {
                    // Reached for unknown types and for the type -1 default when the row could not
                    // be read. The fields are logged and a fixed English warning card is shown.
                    Logger.d("Using default card, type is " + type);
                    Logger.d("dump data time:" + time);
                    Logger.d("dump data endTime:" + endTime);
                    Logger.d("dump data title:" + title);
                    Logger.d("dump data extraInfo:" + extraInfo);

                    row = new RemoteViews(mContext.getPackageName(), R.layout.listitem_whatsnext_abnormal_state_small_tag_layout);
                    row.setTextViewText(R.id.whatsnext_self_card_title, "Warning");
                    row.setTextViewText(R.id.whatsnext_footer, "You can't see the following info, right?");
                    row.setTextViewText(R.id.whatsnext_abnormal_tag_1st_line, "If you can see this, please contact");
                    row.setTextViewText(R.id.whatsnext_abnormal_tag_2nd_line, "Us");

                    Intent whatsnextIntent = new Intent();
                    Bundle whatsnextExtras = new Bundle();
                    whatsnextExtras.putInt("com.teltario.sitd.whatsnextwidget.CLICK", mPosition);
                    whatsnextIntent.putExtras(whatsnextExtras);
                    row.setOnClickFillInIntent(R.id.whatsnext_widget_summary_root_panel, whatsnextIntent);
                    return row;
                }
            }
        }
        // Reached by the null-data case, the header, the filler, and a calendar row that failed to
        // parse.
        return row;
    }

    /**
     * The loading view is held weakly; when it has been collected, getLoadingView builds it again
     * from listitem_whatsnext_loadingstate_layout.
     */
    WeakReference<RemoteViews> sLoadingViewRef;

    @Override
    public RemoteViews getLoadingView() {
        if (sLoadingViewRef == null || sLoadingViewRef.get() == null) {
            sLoadingViewRef = new WeakReference<>(new RemoteViews(
                    mContext.getPackageName(),
                    R.layout.listitem_whatsnext_loadingstate_layout));
        }

        return sLoadingViewRef.get();
    }

    @Override
    public int getViewTypeCount() {
        // The host requires this to be at least the number of distinct layouts getViewAt returns,
        // including filler and countdown-hosting layouts. Adding layouts may require raising it.
        return 27;
    }

    @Override
    public long getItemId(int position) {
        // The id is the list position, and it is reported as stable.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public synchronized void onDataSetChanged() {
        Logger.d("WhatsNextWidgetService.onDataSetChanged()");
        isNewMosaicMode = ImageUtils.checkNewMosaicMode(mContext);

        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
        if (newCursor != null) {
            newCursor.close();
            newCursor = null;
        }


        Cursor cursor;
        // a single normal-weather card is shown on its own
        boolean isSmartItem = false;
        // Matched as literal text inside EXTRA_INFO: by contains in the first query and by a NOT
        // LIKE filter in the second.
        String selectionExtend = "\"isAbnormalWeather\":false";
        Uri uri = Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI, "juice");
        // Only rows ending now or later, further narrowed by the seven-day clause from
        // ContentProviderUtils, are read.
        String selectionClause = "END_TIME>="+ Calendar.getInstance().getTimeInMillis();
        selectionClause += ContentProviderUtils.sevenDaysRestrict();
        cursor = mContext.getContentResolver().query(
                uri,
                null,
                selectionClause,
                null,
                null);
        if(cursor!=null){
            try {
                // All four conditions must hold: exactly one row, type 0, and the marker in its
                // EXTRA_INFO. Otherwise isSmartItem stays false and the second query runs.
                if(cursor.getCount() == 1 && cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex("TYPE")) == 0
                        && cursor.getString(cursor.getColumnIndex("EXTRA_INFO")).contains(selectionExtend)){
                    isSmartItem = true;
                    newCursor = new WhatsNextCursor().createMatrixCursorWithDailySummary(cursor);
                }
            }finally {
                // The first cursor is closed right after the wrapper is built, whether or not the
                // single-row case matched.
                cursor.close();
            }
        }

        if(!isSmartItem){
            selectionClause = "END_TIME>="+ Calendar.getInstance().getTimeInMillis();
            selectionClause += ContentProviderUtils.sevenDaysRestrict();
            // The second query leaves out rows carrying the normal-weather marker, so those never
            // mix with other cards.
            selectionClause += " AND EXTRA_INFO NOT LIKE " + "'%"+selectionExtend+"%'";
            // totalEventRestrict is appended to the sort clause, after ascending TIME.
            String sortOrder =
                    "TIME ASC"+ ContentProviderUtils.totalEventRestrict;
            cursor = mContext.getContentResolver().query(
                    uri,
                    null,
                    selectionClause,
                    null,
                    sortOrder);
            newCursor = new WhatsNextCursor().createMatrixCursorWithDailySummary(cursor);
        }

        // Closes the second query's cursor once it has been wrapped into newCursor.
        if (cursor != null) {
            cursor.close();
        }

        if(newCursor!=null) {
            try {
                //Check if there is any empty card slot under the new layout mode
                if (isNewMosaicMode)  return;

                //get current orientation
                int orientation = mContext.getResources().getConfiguration().orientation;
                //get current height
                int widgetHeight = getWidgetHeight(AppWidgetManager.getInstance(mContext),mAppWidgetId,orientation );
                //get current widget width
                int widgetWidth = getWidgetWidth(AppWidgetManager.getInstance(mContext),mAppWidgetId);

                // Maximum number of display units the widget height can hold; see
                // saveCardListDisplayUnitCountAndWidgetWidth.
                int cardListMaxDisplayUnitCount = saveCardListDisplayUnitCountAndWidgetWidth(mContext,mAppWidgetId,widgetHeight, widgetWidth);
                int totalCardListDisplayUnit = 0;
                // Units are added card by card and the loop stops as soon as the maximum is
                // reached. Example: maximum 9 and cards needing 3, 2, 2, 3 reach 10 at the fourth
                // card, so the result is -1 and no filler appears.
                for(int index =0; index < newCursor.getCount(); index++){
                    totalCardListDisplayUnit+= getRequireDisplayUnit(index);
                    if(totalCardListDisplayUnit >= cardListMaxDisplayUnitCount)
                        break;
                }
                // Example: maximum 9 and cards needing 1, 3, 2 sum to 6, leaving 3, which
                // getViewAt renders with the 3x1 filler layout.
                mDisplayUnitToFill = cardListMaxDisplayUnitCount - totalCardListDisplayUnit;
            }finally {
            }
        }


    }

    /**
     * Chooses a duration text size and the addSpace flag from the event's span. A span across
     * calendar years (outside TimeFormatUtil's KitKat cross-year case) and a start outside the
     * current year both use the cross-year sizes and widget_join_to_ABC. A single day uses
     * duration_6 or duration_3 and widget_join_to_equal. Anything else uses duration_5 or
     * duration_2 and widget_join_to_AB. Each flag is true only when its string resource equals
     * "true".
     */
    private SetFontSize getEventDurationTextSize(Context context, int pos, long startTime, long endTime,
                                                 boolean isAllDay) {
        DateTime start = new DateTime(startTime);
        DateTime end = new DateTime(endTime);
        DateTime now = DateTime.now();
        SetFontSize sfs = new SetFontSize();
        // Years are compared in Joda's default time zone. When isKitKatCrossYearIssue holds, a
        // range spanning years is handled by the else branch instead.
        if (!TimeFormatUtil.isKitKatCrossYearIssue(startTime, endTime) && start.getYear() != end.getYear()) {
            if (isAllDay) {
                if (TimeFormatUtil.isCrossYear(startTime, endTime)) {
                    sfs.fontSize = R.dimen.whatsnext_widget_event_duration_4;
                }
                else {
                    sfs.fontSize = R.dimen.whatsnext_widget_event_duration_5;
                }

            }
            else {
                sfs.fontSize = R.dimen.whatsnext_widget_event_duration_1;
            }
            if (context.getResources().getString(R.string.widget_join_to_ABC).equals("true"))
                sfs.addSpace = true;
            else
                sfs.addSpace = false;
        }
        else {
            // Days between the two local midnights. An event from 23:00 ending at 00:00 the next
            // day gives 1, and its end equals the next midnight, so it still counts as a single
            // day.
            int datesCount = Days.daysBetween(start.withMillisOfDay(0), end.withMillisOfDay(0)).getDays();
            if (datesCount == 0 || (datesCount == 1 && end.isEqual(start.withMillisOfDay(0).plusDays(1)))) {
                if (isAllDay) {
                    sfs.fontSize = R.dimen.whatsnext_widget_event_duration_6;
                }
                else {
                    sfs.fontSize = R.dimen.whatsnext_widget_event_duration_3;
                }
                if (context.getResources().getString(R.string.widget_join_to_equal).equals("true"))
                    sfs.addSpace = true;
                else
                    sfs.addSpace = false;
            }
            else if (start.getYear() != now.getYear()) {
                if (isAllDay) {
                    if (TimeFormatUtil.isCrossYear(startTime, endTime)) {
                        sfs.fontSize = R.dimen.whatsnext_widget_event_duration_4;
                    }
                    else {
                        sfs.fontSize = R.dimen.whatsnext_widget_event_duration_5;
                    }
                }
                else {
                    sfs.fontSize = R.dimen.whatsnext_widget_event_duration_1;
                }
                if (context.getResources().getString(R.string.widget_join_to_ABC).equals("true"))
                    sfs.addSpace = true;
                else
                    sfs.addSpace = false;
            }
            else {
                if (isAllDay) {
                    sfs.fontSize = R.dimen.whatsnext_widget_event_duration_5;
                }
                else {
                    sfs.fontSize = R.dimen.whatsnext_widget_event_duration_2;
                }
                if (context.getResources().getString(R.string.widget_join_to_AB).equals("true"))
                    sfs.addSpace = true;
                else
                    sfs.addSpace = false;
            }
        }
        return sfs;
    }



    /**
     * Returns how many display units a card at this cursor index occupies; onDataSetChanged sums
     * these against the widget's capacity. Rows that cannot be reached count as 2.
     */
    private int getRequireDisplayUnit(int position){
        int requireDisplayUnit = 2;
        if(newCursor!=null&&newCursor.moveToPosition(position)){
            int type = newCursor.getInt(newCursor.getColumnIndex("TYPE"));
            long time = newCursor.getLong(newCursor.getColumnIndex("TIME"));
            long endTime = newCursor.getLong(newCursor.getColumnIndex("END_TIME"));
            String extraInfo = newCursor.getString(newCursor.getColumnIndex("EXTRA_INFO"));

            // The first card is cursor row 0, or row 1 when row 0 is a type 99 date card, which
            // matches the first-card test in getViewAt. getCardType moves the cursor, but this
            // row's columns have already been read.
            boolean isFirstCardItem = false;
            if(position == 0)
                isFirstCardItem = true;
            else if(position == 1){
                int pre_type = getCardType(0);
                if(pre_type == 99)
                    isFirstCardItem = true;
            }

            switch (type) {
                case 0:
                case 2:
                case 11:
                case 14:
                // These types take 3 units as the first card and 2 otherwise, because getViewAt
                // gives the first card a larger layout.
                case 16:requireDisplayUnit = isFirstCardItem ? 3:2;break;
                case 12:
                case 13:requireDisplayUnit = 2;break;
                case 99:requireDisplayUnit = 1;break;
                default: {
                    // Other types are measured as calendar events; an extraInfo that does not
                    // parse counts as 3 units.
                    CalendarEvent event = CalendarEvent.toEvent(extraInfo);
                    if(event==null){
                        requireDisplayUnit = 3;
                    }else {
                        boolean isAbnormalState = event.isTomorrowEarlyEvent(RenderingStrategy.getStrategy().getEarlyEventCuttingPoint());
                        boolean isOneCell;
                        boolean orientationisLand = mContext.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT;

                        boolean isAllDayActive = event.isAllDay();
                        if (isAllDayActive) {
                            // In landscape, all-day events always fit one cell; in portrait they
                            // fit only when not spanning years. Timed events fit when
                            // isSingleLineTime holds. These mirror the layout choice in getViewAt.
                            isOneCell = orientationisLand ? true : !TimeFormatUtil.isCrossYear(time,endTime);
                        }
                        else {
                            isOneCell = TimeFormatUtil.isSingleLineTime(time, endTime);
                        }

                        // Early events follow the 3/2 first-card rule. Normal events take 2 units
                        // except as a first card that does not fit one cell, which takes 3.
                        requireDisplayUnit = isAbnormalState ? (isFirstCardItem ? 3 : 2) :(!isFirstCardItem? 2 : (isOneCell ? 2 : 3 ));
                        break;
                    }
                }
            }
        }
        return requireDisplayUnit;


    }


    /**
     * Moves the shared cursor. A missing row returns 0; callers only compare the result with 99,
     * so a missing row counts as not being a date card.
     */
    private int getCardType(int position){
        if(newCursor!=null&&newCursor.moveToPosition(position)){
             return newCursor.getInt(newCursor.getColumnIndex("TYPE"));
        }
        return 0;
    }


    /**
     * Formats a range from the event JSON. Without startDate it uses startTime and endTime with
     * time display; with startDate, both startDate and endDate are parsed as ISO local dates and
     * passed to Formatter.formatAllDayRange. A missing key throws JSONException, which getViewAt
     * catches.
     */
    private String formatDateRange(JSONObject event) throws JSONException {
        String start;
        String startDate = event.optString("startDate", null);
        if (startDate == null) {
            start = DateUtils.formatDateRange(mContext, event.getLong("startTime"), event.getLong("endTime"), Formatter.getNormalizedFormatterFlags(DateUtils.FORMAT_SHOW_TIME));
        } else {
            start = Formatter.formatAllDayRange(mContext, LocalDate.parse(startDate), LocalDate.parse(event.getString("endDate")));
        }

        return start;
    }


    /**
     * Computes capacity and stores nothing despite the name; the id and width parameters are not
     * read. The unit-height dimension in pixels is converted to dp by dividing by densityDpi/160,
     * because the widget height options are in dp. Full cards are counted by rounding height/unit
     * to the nearest integer, and n cards give 2n-1 units.
     */
    private static int saveCardListDisplayUnitCountAndWidgetWidth(Context context,int mAppWidgetId, float widgetHeight, int widgetWidth) {

        float density = context.getResources().getDimension(R.dimen.card_widget_display_unit_height);
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float densityDpi = metrics.densityDpi;
        float dpCardWithFullwidth = density/(densityDpi/160.0F);
        // Example: a 120px unit at 480dpi is 40dp; a 290dp widget gives 7.25, floor(7.75) is 7
        // cards, and the result is 13 units.
        int totalFullsizeCardCount = (int)Math.floor(widgetHeight/dpCardWithFullwidth+.5f);

        int cardListMaxDisplayUnitCount = totalFullsizeCardCount*2 -1;
        return cardListMaxDisplayUnitCount;

    }

    /**
     * In landscape the widget's minimum height option is used, and otherwise its maximum. A null
     * options bundle gives 400; a missing key gives 0 from Bundle.getInt.
     */
    private static int getWidgetHeight(AppWidgetManager manager, int appWidgetId,int orientation){
        Bundle options = manager.getAppWidgetOptions(appWidgetId);
        int result = 400;
        if (options != null) {
            if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
                result = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            }else {
                result = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
            }
        }
        return result;
    }

    /**
     * Reads the minimum width option in dp. The options bundle is used without a null check, and
     * the value is only passed on to saveCardListDisplayUnitCountAndWidgetWidth.
     */
    private static int getWidgetWidth(AppWidgetManager manager, int appWidgetId){
        Bundle options = manager.getAppWidgetOptions(appWidgetId);
        return options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
    }

}
