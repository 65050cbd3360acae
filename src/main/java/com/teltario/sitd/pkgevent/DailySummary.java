/*
 * Stands for one day as a card. createSummaryForDate sets the day's timestamp, and
 * addCardToThisDay collects that day's EventInfo cards. Both render methods show only a relative
 * date label: today, tomorrow, or an abbreviated weekday with the date. The card reports no
 * appendix cards, takes one widget display unit, and opens the calendar at that time when tapped.
 */
package com.teltario.sitd.pkgevent;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.teltario.sitd.whatsnext.R;
import com.teltario.sitd.whatsnext.view.OnExpandOrCollapseIndicatorClickListener;

import java.util.LinkedList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;

/**
 * This class provide daily summary event in whatsnext card, daily summary
 * contains all event card's info in that day.
 *
 */
public class DailySummary extends EventInfo {
    /**
     * Stays Long.MAX_VALUE for an instance not built through createSummaryForDate.
     */
    private long date = Long.MAX_VALUE;
    /**
     * Created on the first add, so getCardOfThisDay returns null for a day with no cards.
     */
    private List<EventInfo> mCardOfThisDay;

    public static DailySummary createSummaryForDate(long millSeconds) {
        DailySummary summary = new DailySummary();
        summary.date = millSeconds;
        return summary;
    }

    public void addCardToThisDay(EventInfo info, boolean addCardAtTheStart) {
        if (mCardOfThisDay == null) {
            mCardOfThisDay = new LinkedList<EventInfo>();
        }

        // WeatherEvent cards always go to the front, like any card added with addCardAtTheStart;
        // others are appended. Of two cards put at the front, the later one ends up first.
        if (!addCardAtTheStart && !(info instanceof WeatherEvent)) {
            mCardOfThisDay.add(info);
        } else {
            mCardOfThisDay.add(0, info);
        }
    }

    @Override
    // DailySummary never has appendix cards
    public int getAppendixCardCount() {
        return 0;
    }

    @Override
    // Same as getAppendixCardCount
    public int getAppendixCardType(int index) {
        return 0;
    }

    @Override
    public int getCardType(boolean shouldUseIsolatingCountDownCard) {
        return CardType.DAILY_SUMMARY.ordinal();
    }

    @Override
    public View getAppendixCardAtChildPos(int groupPosition, int childPosition, boolean isLastChild, View convertView, Context context,
            OnExpandOrCollapseIndicatorClickListener listener) {
        return null;
    }

    public List<EventInfo> getCardOfThisDay() {
        return mCardOfThisDay;
    }

    /**
     * Days.daysBetween counts whole days from today's midnight. A date tomorrow at 23:00 is 1 day
     * plus 23 hours away, so it still reads as tomorrow. Past days give a negative count and fall
     * to the formatted date.
     */
    private String getRelativeDateString(Context context) {
        String relativeDay;
        if (DateUtils.isToday(date)) {
            relativeDay = context.getString(R.string.today);
        } else if (Days.daysBetween(DateTime.now().withMillisOfDay(0), new DateTime(date)).getDays() == 1) {
            relativeDay = context.getString(R.string.tomorrow);
        } else {
            relativeDay = DateUtils.formatDateTime(context, date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY);
        }
        return relativeDay;
    }

    private static class DailySummaryViewHolder {
        TextView relativeDate;
    }

    @Override
    public boolean onCardClick(Context context) {
        // The calendar content URI carries the raw millisecond value, with "MONTH" passed under
        // the "VIEW" extra. startActivity throws ActivityNotFoundException if nothing handles the
        // intent.
        Uri uri = Uri.parse("content://com.android.calendar/time/" + date);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        intent.putExtra("VIEW", "MONTH");

        context.startActivity(intent);

        return true;
    }

    @Override
    public View renderAsAppCard(View convertView, Context context, int position, OnExpandOrCollapseIndicatorClickListener expandListener,
            boolean isExpanded, int firstIsolateCountDownCardPos, TimestampType timestampType) {
        // True only at the position of the first isolated countdown card. This card's getCardType
        // ignores the flag, so both reuse and tagging always compare against DAILY_SUMMARY.
        boolean isExpandedOrIsolateCountDownCard = position == firstIsolateCountDownCardPos ? true : false;

        // Reuses convertView only if its item_type tag already says DAILY_SUMMARY. Otherwise it
        // inflates the layout, stores the view holder as the default tag, and stores the card type
        // as a keyed tag so the next reuse check passes.
        if (needToInflateFromLayout(convertView, isExpandedOrIsolateCountDownCard)) {
            convertView = View.inflate(context, R.layout.event_card_daily_summary, null);
            DailySummaryViewHolder viewHolder = new DailySummaryViewHolder();
            viewHolder.relativeDate = (TextView) convertView.findViewById(R.id.date);
            convertView.setTag(viewHolder);

            setViewTag(convertView, isExpandedOrIsolateCountDownCard);
        }

        DailySummaryViewHolder viewHolder = (DailySummaryViewHolder) convertView.getTag();
        viewHolder.relativeDate.setText(getRelativeDateString(context));
        return convertView;
    }

    @Override
    public RemoteViews renderAsWidgetCard(Context applicationCtx, int position, boolean shouldUseIsolateCountDownCard, boolean shoundRenderTimeline) {
        // Builds a fresh RemoteViews on every call, holding only the date label.
        RemoteViews rv = new RemoteViews(applicationCtx.getPackageName(), R.layout.whats_next_demo_time_app_widget_item_daily_summary);
        rv.setTextViewText(R.id.widget_date, getRelativeDateString(applicationCtx));
        return rv;
    }

    @Override
    public int getRequiredDisplayUnitCountInWidget(boolean shouldUseIsolateCountDownCard) {
        // One unit, where the base class asks for two.
        return 1;
    }

}
