/*
 * Base class for the app list and widget cards. Subclasses supply the appendix-card methods and
 * override rendering, type and click hooks, while this class holds the shared event fields with
 * chainable setters. Overloads forward to each other, so a subclass can implement either form: the
 * seven-argument renderAsAppCard calls the six-argument one, and the two getCardType forms call
 * each other. Helpers bind missed-item rows, add a countdown frame to widget views, and tag
 * recycled views with their card type so needToInflateFromLayout can tell whether a convertView is
 * reusable.
 */
package com.teltario.sitd.pkgevent;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.teltario.sitd.tool.Formatter;
import com.teltario.sitd.whatsnext.R;
import com.teltario.sitd.whatsnext.view.OnExpandOrCollapseIndicatorClickListener;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <code>EventInfo</code> is a generalized base class which contains a
 * <code>Event</code> object and additional information about it, such as:
 *
 * <ul>
 * <li>Its associated contact, if any.</li>
 * <li>Its countdown type.</li>
 * <li>Its countdown information, if it has one.</li>
 * </ul>
 *
 */
public abstract class EventInfo {
    /**
     * -1 until setType is called.
     */
    int type = -1;
    private long startTime = 0;
    private long endTime = 0;

    /**
     * Package-private, so subclasses and classes in this package can set these fields directly.
     */
    String contactUri = null;
    String name = null;
    String eventUri = null;
    String eventTitle = null;
    String eventName = null;
    String hint = null;
    String hint2 = null;
    long countdown = 0;

    /**
     * Cards of the older list API (calls, messages, mail, contacts, date headers) draw themselves
     * in the six-argument form, which this one reaches.
     */
    public View renderAsAppCard(View convertView, Context context, int position, OnExpandOrCollapseIndicatorClickListener expandable, boolean isExpanded, int firstIsolateCountDownCardPos, TimestampType timestampType) {
        return renderAsAppCard(convertView, context, position, expandable, isExpanded, firstIsolateCountDownCardPos);
    }

    public View renderAsAppCard(View convertView, Context context, int position, OnExpandOrCollapseIndicatorClickListener expandable, boolean isExpanded, int firstIsolateCountDownCardPos) {
        // Null unless a subclass overrides one of the two renderAsAppCard forms.
        return null;
    }

    /**
     * Null for the cards of the older list API, which have no widget form.
     */
    public RemoteViews renderAsWidgetCard(Context applicationCtx, int position, boolean shouldUseIsolateCountDownCard, boolean shoundRenderTimeline) {
        return null;
    }

    public abstract View getAppendixCardAtChildPos(int groupPosition, int childPosition, boolean isLastChild, View convertView, Context context, OnExpandOrCollapseIndicatorClickListener listener);

    public abstract int getAppendixCardCount();

    public abstract int getAppendixCardType(int index);

    /**
     * Each card overrides one of the two forms.
     */
    public int getCardType(boolean shouldUseIsolateCountDownCard) {
        return getCardType();
    }

    public int getCardType() {
        // The two getCardType forms call each other, so a subclass that overrides neither recurses
        // until StackOverflowError.
        return getCardType(false);
    }

    /**
     * Fills a missed-information row (the layout of a missed call) with the hint for this
     * contact's unread items, the sender, the time and an answer button.
     */
    protected void bind(Context context, View row, int hintRes, int count, String sender, final Intent answer) {
        ((TextView) row.findViewById(R.id.hint)).setText(context.getString(hintRes, count, name));
        ((TextView) row.findViewById(R.id.number)).setText(sender);
        ((TextView) row.findViewById(R.id.callTime)).setText(Formatter.formatSameDayTime(context, getStartTime()));
        // hintRes must be a format string taking the count and then the contact name. The click
        // starts answer through the clicked view's context, and answer must be final so the
        // anonymous listener can capture it.
        row.findViewById(R.id.next_step).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.getContext().startActivity(answer);
            }
        });
    }

    public String getContactUri() {
        return contactUri;
    }

    public String getName() {
        return name;
    }

    /**
     * Parses the whole string only to read "type". Unparsable text keeps -1, while a parsed object
     * with no "type" key gives 0 from optInt.
     */
    public static int getType(String jsonString) {
        int type = -1;
        try {
            JSONObject js = new JSONObject(jsonString);
            type = js.optInt("type");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return type;
    }

    public int getType() {
        return type;
    }

    /**
     * Returns this so setters can chain; setHint and setHint2 return void and cannot be chained.
     */
    protected EventInfo setType(int type) {
        this.type = type;
        return this;
    }

    public long getStartTime() {
        return startTime;
    }

    public EventInfo setStartTime(long startTime) {
        this.startTime = startTime;
        return this;
    }

    public long getEndTime() {
        return endTime;
    }

    public EventInfo setEndTime(long endTime) {
        this.endTime = endTime;
        return this;
    }

    public String getEventUri() {
        return eventUri;
    }

    public EventInfo setEventUri(String eventUri) {
        this.eventUri = eventUri;
        return this;
    }

    public String getEventTitle() {
        return eventTitle;
    }

    public EventInfo setEventTitle(String eventTitle) {
        this.eventTitle = eventTitle;
        return this;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getHint2() {
        return hint2;
    }

    public void setHint2(String hint) {
        this.hint2 = hint;
    }

    public boolean onCardClick(Context context) {

        return false;
    }

    @Override
    public String toString() {
        // Prefers eventName, then falls back to name, which may also be null.
        return eventName == null ? name : eventName;
    }

    /**
     * Replaces the contents of time_frame_container with one of three frames. It shows "now" text
     * when showTimeline is set and the startTime argument is less than a minute ahead or already
     * past. It shows an hour or minute countdown when showTimeline is set otherwise, and a blank
     * frame when it is not. A null view is returned as is.
     */
    protected RemoteViews addTimeFrameToRemoteView(Context context, RemoteViews view, long startTime, boolean showTimeline) {
        if (view != null) {
            DateTime eventTime = new DateTime(startTime);
            view.removeAllViews(R.id.time_frame_container);

            RemoteViews timeFrame;

            // In case this event has already started.
            if (showTimeline && eventTime.isBefore(DateTime.now().plusMinutes(1))) {
                timeFrame = new RemoteViews(context.getPackageName(), R.layout.whats_next_demo_time_app_widget_item_frame_text);
                timeFrame.setTextViewText(R.id.time_duration, context.getString(R.string.title_now));
            } else if (showTimeline) {
                final long HOURS = 3600;
                final long MINUTES = 60;
                // Seconds until start, truncated, measured from getStartTime() rather than the
                // startTime argument.
                long remaing = (getStartTime() - DateTime.now().getMillis()) / 1000;
                boolean isHalfHourDelta = false;
                boolean isHour = true;
                double remainingReal = 0;

                // Whole hours come from integer division, then the leftover seconds round. 2h50m
                // (10200 s, 3000 left) gives 2 + 1 = 3, 2h20m gives 2.5 with the half-hour layout,
                // and 2h10m stays 2.
                if (remaing >= HOURS) {
                    isHour = true;
                    remainingReal = remaing / HOURS;
                    long reminder = remaing % HOURS;
                    // Round up from 46 minutes on, show a half hour from 16 minutes on
                    if (reminder >= 46 * MINUTES) {
                        remainingReal += 1.0;
                    } else if (reminder >= 16 * MINUTES) {
                        remainingReal += 0.5;
                        isHalfHourDelta = true;
                    }
                } else if (remaing >= MINUTES) {
                    isHour = false;
                    remainingReal = remaing / MINUTES;
                    long reminder = remaing % MINUTES;
                }

                if (isHalfHourDelta) {
                    timeFrame = new RemoteViews(context.getPackageName(), R.layout.whats_next_demo_time_app_widget_item_frame_image_half);
                } else {
                    timeFrame = new RemoteViews(context.getPackageName(), R.layout.whats_next_demo_time_app_widget_item_frame_image);
                }

                // Strips ".0" and ".5" from the number, so 3.0 shows "3" and 2.5 shows "2", with
                // the half drawn by the half-hour layout. The plural form is picked from the
                // rounded-up value, 3 for 2.5.
                timeFrame.setTextViewText(R.id.time_duration, String.valueOf(remainingReal).replace(".0", "").replace(".5", ""));
                timeFrame.setTextViewText(R.id.time_unit, context.getResources().getQuantityString(isHour ? R.plurals.hours : R.plurals.minutes,
                        (int) Math.ceil(remainingReal)));
            } else {
                timeFrame = new RemoteViews(context.getPackageName(), R.layout.whats_next_demo_time_app_widget_item_frame_blank);
                timeFrame.setTextViewText(R.id.time_duration, "");
                timeFrame.setTextViewText(R.id.time_unit, "");
            }

            view.addView(R.id.time_frame_container, timeFrame);
        }
        return view;
    }

    public int getRequiredDisplayUnitCountInWidget(boolean useIsolateCountDownCard) {
        // Default of two widget display units; DailySummary overrides it with one.
        return 2;
    }

    public int getRequiredDisplayUnitCountInWidget(boolean shouldUseIsolateCountDownCard, Context context) {
        // Forwards and ignores context, so a subclass that needs the context overrides this form.
        return getRequiredDisplayUnitCountInWidget(shouldUseIsolateCountDownCard);
    }

    protected boolean needToInflateFromLayout(View convertView, boolean shouldUseIsolateCountDownCard) {
        // A recycled view is reusable only if its item_type tag matches this card's type. Every
        // non-null convertView must carry an Integer item_type tag from setViewTag, since unboxing
        // a missing tag throws NullPointerException.
        return convertView == null || ((Integer) convertView.getTag(R.string.item_type)) != getCardType(shouldUseIsolateCountDownCard);
    }

    protected void setViewTag(View convertView, boolean shouldUseIsolateCountDownCard) {
        if (convertView != null) {
            // Kept under the R.string.item_type key, apart from the default tag that subclasses
            // use for their view holders.
            convertView.setTag(R.string.item_type, getCardType(shouldUseIsolateCountDownCard));
        }
    }
}
