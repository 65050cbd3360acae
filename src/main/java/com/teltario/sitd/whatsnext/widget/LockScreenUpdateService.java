/*
 * Renders lock-screen app widgets in response to an intent. KEY_FUNCTION 0 refreshes the ids in
 * APP_WIDGET_IDS, and 1 refreshes the single APP_WIDGET_ID after its options change. For each
 * widget the host options decide the path: host category 3 gets a notification-card view, and
 * other hosts get their size read into fields before a timeline is built. The timeline is an
 * optional VIP card, a "now" row, then one row per lock-screen card, each followed by a divider
 * picked from the gap to the next card. usedHeight and full are shared by the builder methods, so
 * readSizeOptions must run before buildLayout3 for each widget; rows stop being added once
 * usedHeight reaches availableHeight.
 */
package com.teltario.sitd.whatsnext.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.teltario.sitd.tool.TimeFormatUtil;
import com.teltario.sitd.tool.TimeFormatUtil.CountDownUnit;
import com.teltario.sitd.tool.TimeSpan;
import com.teltario.sitd.tool.UtilityTools;
import com.teltario.sitd.whatsnext.Logger;
import com.teltario.sitd.whatsnext.NullProofIntentService;
import com.teltario.sitd.whatsnext.R;
import com.teltario.sitd.whatsnext.card.Card;
import com.teltario.sitd.whatsnext.card.CardData;
import com.teltario.sitd.whatsnext.card.CardUpdater;
import com.teltario.sitd.whatsnext.card.CardUpdater.Target;
import com.teltario.sitd.whatsnext.notification.NotificationCards;
import com.teltario.sitd.whatsnext.vipinfo.VIPInfoWatcher;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

public class LockScreenUpdateService extends NullProofIntentService {
    /**
     * Height budget for timeline rows: the host's max height minus the ceiled top padding.
     * Integer.MAX_VALUE means the options were null or gave no positive height, and callers then
     * skip the widget.
     */
    private int availableHeight;
    private int maxWidth;
    /**
     * Running total of row heights added so far, in the units returned by getDimension; it is
     * reset per widget by readSizeOptions.
     */
    private int usedHeight = 0;
    /**
     * Set by buildCardView after each row; once true, buildLayout3 drops that row and stops.
     */
    private boolean full = false;

    public LockScreenUpdateService() {
        super("LockScreenUpdateService");
    }

    @Override
    protected void handleNonNullIntent(Intent intent) {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        // A missing KEY_FUNCTION extra reads as -1, which falls to default and updates nothing.
        switch (intent.getIntExtra("KEY_FUNCTION", -1)) {
        case 0:
            final int[] appWidgetIds = intent.getIntArrayExtra("APP_WIDGET_IDS");
            Logger.d(this, "ON_UPDATE: " + Arrays.toString(appWidgetIds));
            for (int appWidgetId : appWidgetIds) {
                Bundle options;
                try {
                    options = loadWidgetOptions(appWidgetManager, appWidgetId);
                } catch (SystemServerDeadException e) {
                    Logger.error(e, "System server is dead!"
                            + " Abandoning update");
                    // This break leaves the for loop, not just the catch, so no later id in the
                    // array is updated either.
                    break;
                }
                // Null options give category -1, which sends the widget down the size-reading
                // path.
                final int appWidgetCategory = options != null
                                ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1)
                                : -1;
                final RemoteViews views;
                if (appWidgetCategory == 3) {
                    views = buildFallbackLayout();
                } else {
                    readSizeOptions(options);
                    // Reaching Integer.MAX_VALUE here also covers null options, since
                    // readSizeOptions sets that value for a null bundle; continue moves to the
                    // next id without pushing any views for this one.
                    if (availableHeight == Integer.MAX_VALUE) {
                        Logger.w("widget options error, skip update");
                        continue;
                    }
                    // The policy is resolved again for each widget, so a card deck that changes
                    // mid-loop can change later widgets.
                    views = buildLayout3(appWidgetId,
                            WidgetRenderingPolicy.resolve(Target.LOCKSCREEN, this));
                }

                UtilityTools.safelyUpdateAppWidget(appWidgetManager, appWidgetId, views);
            }
            break;
        case 1:
            final int appWidgetId = intent.getIntExtra("APP_WIDGET_ID", -1);
            Logger.d(this, "ON_OPTION_CHANGED: " + appWidgetId);
            Bundle options;
            try {
                options = loadWidgetOptions(appWidgetManager, appWidgetId);
            } catch (SystemServerDeadException e) {
                Logger.error(e, "System server is dead!"
                        + " Abandoning update");
                // Here break exits the switch, so nothing is updated for this id.
                break;
            }
            final int appWidgetCategory = options != null
                            ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1)
                            : -1;
            final RemoteViews views;
            if (appWidgetCategory == 3) {
                views = buildFallbackLayout();
            } else {
                readSizeOptions(options);
                Logger.w(">>>>>1=" + availableHeight + " >>>>>2=" + maxWidth);
                if (availableHeight == Integer.MAX_VALUE) {
                    Logger.w("widget options error, skip update");
                    // Unlike the multi-id case, this break ends the whole request because only one
                    // id is handled.
                    break;
                }
                views = buildLayout3(appWidgetId,
                        WidgetRenderingPolicy.resolve(Target.LOCKSCREEN, this));
            }

            UtilityTools.safelyUpdateAppWidget(appWidgetManager, appWidgetId, views);
            break;
        default:
            break;
        }
    }

    /**
     * Any RuntimeException from getAppWidgetOptions is rethrown as the checked
     * SystemServerDeadException, which forces both callers to decide how to abandon the update.
     */
    private Bundle loadWidgetOptions(AppWidgetManager appWidgetManager, int appWidgetId)
            throws SystemServerDeadException {
        try {
            return appWidgetManager.getAppWidgetOptions(appWidgetId);
        } catch (RuntimeException e) {
            throw new SystemServerDeadException(e);
        }
    }

    /**
     * Reads the host size and resets the per-widget state. For example, appWidgetMaxHeight 300 and
     * a top padding of 12.4 give ceil 13, so availableHeight becomes 287.
     */
    private void readSizeOptions(Bundle options) {
        // Init
        usedHeight = 0;
        // The service reuses these fields for every widget in a loop, so without this reset one
        // widget's height would carry into the next.
        full = false;

        if (options != null) {
            int availW = options.getInt("appWidgetMaxHeight");
            maxWidth = options.getInt("appWidgetMaxWidth");

            // getInt returns 0 for a missing key, so an absent height is also marked unusable;
            // maxWidth is still taken from the bundle in that case.
            if (availW <= 0) {
                // invalid height, mark the options as unusable
                availableHeight = Integer.MAX_VALUE;
            } else {
                // reserve the top padding of maximum height we can use
                availableHeight =
                        (int) (availW - Math.ceil(getResources().getDimension(R.dimen.lockscreen_top_padding)));
            }
        } else {
            // Use a very large value as max height
            availableHeight = maxWidth = Integer.MAX_VALUE;
        }
    }

    /**
     * Shows the notification card's own views, or the empty layout when getNotificationCard
     * returns null.
     */
    private RemoteViews buildFallbackLayout() {
        Card c = NotificationCards.getNotificationCard(this);
        return c != null
                ? c.buildRemoteViews(this)
                : new RemoteViews(getPackageName(),
                        R.layout.transcover_layout_empty);
    }

    /**
     * PROMPT_TO_ENABLE leaves the list with no children so empty_view shows. NO_CONTENT_TO_DISPLAY
     * adds only the VIP card, and CARD_LIST adds the VIP card, the "now" row and as many cards as
     * fit.
     */
    private RemoteViews buildLayout3(int appWidgetId, WidgetRenderingPolicy policy) {
        Logger.d(LockScreenUpdateService.this, "buildLayout(" + appWidgetId + ")");

        // Build RemoteViews
        RemoteViews rv = new RemoteViews(getPackageName(), R.layout.layout_lockscreen);

        // clear the list items if any
        rv.removeAllViews(R.id.weather_list);
        // empty_view is shown whenever weather_list ends up with no children.
        rv.setEmptyView(R.id.weather_list, R.id.empty_view);

        switch (policy) {
            case PROMPT_TO_ENABLE:
                break;
            case NO_CONTENT_TO_DISPLAY:
                rv = addVipCard(rv);
                break;
            default:
                rv = addVipCard(rv);
                // A null iterator means the card deck is null, and then only the VIP card is
                // shown.
                final Iterator<Card> i = getCardIterator();
                if (i != null) {
                    Card last = null, current = i.hasNext()
                            ? i.next() : null;
                    RemoteViews now = new RemoteViews(getPackageName(),
                            R.layout.layout_lockscreen_now_card);
                    now.setTextViewText(R.id.text_time, getString(R.string.now));
                    now.setImageViewResource(R.id.imageView1, R.drawable.asus_lockscreen_now);
                    final long current_time = Calendar.getInstance().getTimeInMillis();
                    // The "now" row's divider reflects the gap between the current time and the
                    // first card; with no card it gets the default timeline layout.
                    rv.addView(R.id.weather_list,
                            addTimelineDivider(current, current_time, now));
                    // The "now" row costs its ceiled height plus the divider height for the same
                    // gap.
                    this.usedHeight = (int) (this.usedHeight + Math.ceil(getResources().getDimension(
                            R.dimen.lockscreen_now_card_height)));
                    this.usedHeight +=
                            getDividerHeight(current, current_time);
                    if (current != null) {
                        do {
                            Card next = i.hasNext()
                                    ? i.next() : null;
                            // buildCardView has already added this row's height and recomputed
                            // full, so a row that reaches the budget is built but never added.
                            RemoteViews subview = buildCardView(current, last, next);

                            if (full) {
                                break;
                            }

                            rv.addView(R.id.weather_list, subview);
                            // last and current move forward in pairs, so each card is compared
                            // with the one before it for duplicate times and with the one after it
                            // for the divider.
                            if (next != null) {
                                last = current;
                                current = next;
                            } else {
                                break;
                            }
                        } while (true);
                    }
                }
        }

        return rv;
    }

    private RemoteViews addVipCard(RemoteViews rv) {

        // The VIP card is added only when the VIP sum is positive, and only then is its ceiled
        // height counted.
        if (VIPInfoWatcher.getWatcher(this.getApplicationContext()).getVInfo().getSum() > 0) {
            RemoteViews vipview = new RemoteViews(getPackageName(),
                    R.layout.layout_lockscreen_vip_card);
            vipview.setTextViewText(R.id.textView_VIPsum,
                    getString(R.string.lockscreen_vip_info));
            rv.addView(R.id.weather_list, vipview);

            this.usedHeight = (int) (this.usedHeight + Math.ceil(getResources().getDimension(R.dimen.lockscreen_vip_card_height)));
        }
        return rv;
    }

    private RemoteViews buildCardView(Card current, Card last,
            Card next) {

        final long timeMillis = current.getStartTime();
        // The span is built from whole seconds until the start, which is negative for a card that
        // has already started.
        final TimeSpan ts = TimeSpan.create((timeMillis
                - System.currentTimeMillis()) / 1000, timeMillis);

        // Build a row view
        RemoteViews subview = new RemoteViews(getPackageName(),
                R.layout.layout_lockscreen_card);
        // get various card values
        subview.setImageViewResource(R.id.imageView1, current.getType().lockScreenImage);
        subview.setTextViewText(R.id.text_title, current.getTitle(this));

        subview.setViewVisibility(R.id.text_title, View.VISIBLE);

        // The checks run in order: a NOW unit shows "now", a day difference of 1 shows "tomorrow",
        // and under 1 shows count and unit joined by a space.
        if (ts.unit == CountDownUnit.NOW) {
            subview.setTextViewText(R.id.text_time,
                getString(R.string.now));
        } else if (TimeFormatUtil.checkDaysBetweenNow(timeMillis) == 1) {// if this event is tomorrow
            subview.setTextViewText(R.id.text_time,
                    getString(R.string.tomorrow_whatsnext));
        } else if (TimeFormatUtil.checkDaysBetweenNow(timeMillis) < 1) { // today
            StringBuilder sb = new StringBuilder();
            sb.append(ts.formatCount());
            sb.append(" ");
            sb.append(ts.formatUnit(timeMillis, this));
            subview.setTextViewText(R.id.text_time,
                    sb.toString());
        } else {
            if (TimeFormatUtil.checkDaysBetweenNow(timeMillis) == 1) {
                subview.setTextViewText(
                        R.id.text_time,
                        getApplicationContext().getString(
                                R.string.tomorrow_whatsnext));
            } else {
                // Later days show the date without the year, upper-cased in the default locale.
                subview.setTextViewText(
                        R.id.text_time,
                        DateUtils.formatDateTime(getApplicationContext(),
                                timeMillis,
                                DateUtils.FORMAT_NO_YEAR).toUpperCase(Locale.getDefault()));
            }
        }

        // Calculate time difference to decide whether to show "Now" or "time"
        long current_time = Calendar.getInstance().getTimeInMillis();
        // For the first card, last is null, so its time is compared with the current time.
        long last_event_time = last != null ? last.getStartTime()
                : current_time;

        // A duplicate time hides the label and icon, treating the row as sharing the previous
        // header. One "now" card height is taken back, so with usedHeight 500, a "now" height of
        // 40 and a max card height of 90, the total ends at 550.
        if (TimeFormatUtil.checkDuplicateTime(this, timeMillis,
                last_event_time)) {
            subview.setViewVisibility(R.id.text_time, View.GONE);
            subview.setViewVisibility(R.id.imageView1, View.GONE);

            // Subtract out previous listed "NOW" header
            this.usedHeight = (int) (this.usedHeight - Math.ceil(getResources().getDimension(
                    R.dimen.lockscreen_now_card_height)));
        } else {
            subview.setViewVisibility(R.id.text_time, View.VISIBLE);
            subview.setViewVisibility(R.id.imageView1, View.VISIBLE);
        }

        // Each card is counted at the max card height whatever its content, and full becomes true
        // when the total reaches availableHeight.
        this.usedHeight = (int) (this.usedHeight + Math.ceil(getResources().getDimension(
                R.dimen.lockscreen_max_card_height)));
        // End a card view
        this.full = isFull();

        // For last event, don't show divider
        if (next == null) {
            // Don't show "divider icon" since there's no next event
            subview.setViewVisibility(R.id.rootScreenlockDivider, View.GONE);
        } else {
            // The divider container must be made visible again because rows are built fresh but
            // the layout may hide it by default.
            subview.setViewVisibility(R.id.rootScreenlockDivider, View.VISIBLE);

            // A card showing "now" measures its divider gap from the current time; any other card
            // measures it from its own start time.
            if (ts.unit == CountDownUnit.NOW) {
                long now = Calendar.getInstance().getTimeInMillis();
                subview =
                        addTimelineDivider(
                                next,
                                now,
                                subview);

                // Set NOW card's divider
                this.usedHeight += getDividerHeight(next,
                        now);
            } else {
                subview = addTimelineDivider(next,
                        timeMillis, subview);

                // Recalculate divider height for this new layout
                this.usedHeight += getDividerHeight(next,
                        timeMillis);
            }
        }

        return subview;
    }

    /**
     * Picks a timeline layout from the bucket returned by checkDurationBetweenEvents, appends it
     * into rootScreenlockDivider and returns the same subview. Bucket 1, any bucket outside 2 to
     * 7, and a null next card all use the first layout.
     */
    private RemoteViews addTimelineDivider(Card nextEvent,
            long currentEventTime, RemoteViews subview) {
        RemoteViews layout = new RemoteViews(getPackageName(),
                R.layout.layout_lockscreen_card_timeline);

        // A null next card yields 0, which falls to default.
        final int timeDeltaIntervalId =
                nextEvent != null ? TimeFormatUtil.checkDurationBetweenEvents(nextEvent
                        .getStartTime() - currentEventTime) : 0;

        int layoutId;
        switch (timeDeltaIntervalId) {
        case 1:
        default:
            layoutId = R.layout.layout_lockscreen_card_timeline;
            break;
        case 2:
            layoutId = R.layout.layout_lockscreen_card_timeline2;
            break;
        case 3:
            layoutId = R.layout.layout_lockscreen_card_timeline3;
            break;
        case 4:
            layoutId = R.layout.layout_lockscreen_card_timeline4;
            break;
        case 5:
            layoutId = R.layout.layout_lockscreen_card_timeline5;
            break;
        case 6:
            layoutId = R.layout.layout_lockscreen_card_timeline6;
            break;
        case 7:
            layoutId = R.layout.layout_lockscreen_card_timeline7;
            break;
        }

        if (nextEvent == null) {
            subview.addView(R.id.rootScreenlockDivider, layout);
        } else {
            RemoteViews divider = new RemoteViews(getPackageName(), layoutId);
            subview.addView(R.id.rootScreenlockDivider, divider);
        }
        return subview;
    }

    /**
     * Equality counts as full, so a row that exactly uses the last of the budget is dropped.
     */
    private boolean isFull() {
        return this.availableHeight <= this.usedHeight;
    }

    /**
     * Gives the height matching the layouts in addTimelineDivider. A null next card measures from
     * System.currentTimeMillis instead of yielding bucket 0, so it still gets a bucket.
     */
    private int getDividerHeight(Card next, long previous) {
        int resid = 0;

        final long currentEventTime = next == null
                ? System.currentTimeMillis() : next.getStartTime();
        final int timeDeltaIntervalId =
                TimeFormatUtil.checkDurationBetweenEvents(currentEventTime - previous);

        switch (timeDeltaIntervalId) {
        case 1:
            resid = R.dimen.lockscreen_divider_height;
            break;
        case 2:
            resid = R.dimen.lockscreen_divider_height2;
            break;
        case 3:
            resid = R.dimen.lockscreen_divider_height3;
            break;
        case 4:
            resid = R.dimen.lockscreen_divider_height4;
            break;
        case 5:
            resid = R.dimen.lockscreen_divider_height5;
            break;
        case 6:
            resid = R.dimen.lockscreen_divider_height6;
            break;
        case 7:
            resid = R.dimen.lockscreen_divider_height7;
            break;
        }

        // Buckets outside 1 to 7 cost nothing. The int cast truncates, so 24.6 becomes 24, unlike
        // the Math.ceil used for the other heights.
        return resid == 0 ? 0 : (int) getResources().getDimension(resid);
    }

    /**
     * Returns null rather than an empty iterator when the card deck is null.
     */
    private Iterator<Card> getCardIterator() {
        final CardData cardList = CardUpdater.getCardDeck();
        return cardList != null
                ? cardList.lockScreenCards.iterator()
                : null;
    }

    /**
     * An exception to indicate system server is dead due to some reason.
     */
    static class SystemServerDeadException extends Exception {

        /**
         * For serialization compatibility, simple value here.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Keeps the RuntimeException as the cause so the log in handleNonNullIntent shows the
         * original failure.
         */
        SystemServerDeadException(RuntimeException e){
            super(e);
        }

    }
}
