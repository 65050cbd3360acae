/*
 * Builds the rows of an expandable timeline list from a flat list of events. setEventCards sorts
 * events into DailySummary headers keyed by day offset from today and flattens them into
 * mixedCardList. updateMilestone then recomputes the timeline marker flags for each event and the
 * row of the first countdown card. The view callbacks read these lists to choose each row's
 * timestamp style, alternating background and view type, and an event's appendix cards become that
 * row's children. Rebuilds and dismiss checks hold one lock, and a swipe dismissal rebuilds
 * everything from the remaining events.
 */
package com.teltario.sitd.whatsnext;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RemoteViews;

import com.teltario.sitd.pkgevent.CardHolder;
import com.teltario.sitd.pkgevent.CardType;
import com.teltario.sitd.pkgevent.DailySummary;
import com.teltario.sitd.pkgevent.Dismissable;
import com.teltario.sitd.pkgevent.EventInfo;
import com.teltario.sitd.pkgevent.TimestampType;
import com.teltario.sitd.whatsnext.card.Card;
import com.teltario.sitd.whatsnext.contentprovider.ContentProviderUtils;
import com.teltario.sitd.whatsnext.view.CountDownView;
import com.teltario.sitd.whatsnext.view.OnExpandOrCollapseIndicatorClickListener;
import com.teltario.sitd.whatsnext.view.SwipeDismissListViewTouchListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class DailyViewAdapter extends BaseExpandableListAdapter implements
        CountDownView.CountDownDisplayUnitUpdateListener, SwipeDismissListViewTouchListener.DismissCallbacks {

    /**
     * ONLY_AT_START_DATE lists an event spanning several days under its start day only; EVENT_SPAN
     * lists it under every day it covers, up to the day limit.
     */
    private enum OVERNIGHT_EVENT_RENDERING_POLICY {
        ONLY_AT_START_DATE, EVENT_SPAN
    }

    /**
     * When false, today's events are listed without a header row, so the head card sits at
     * position 0 and getTodayDailySummaryCardCount returns 0.
     */
    private static boolean sRenderTodayDailySummary = false;

    private static OVERNIGHT_EVENT_RENDERING_POLICY sOverNightEventRenderingPolicy = OVERNIGHT_EVENT_RENDERING_POLICY.ONLY_AT_START_DATE;

    /**
     * Events as last passed to setEventCards; milestone flags are indexed by position in this
     * list, not by group position.
     */
    List<EventInfo> mEventCards = new ArrayList<>();
    private List<Card> deckCards;
    /**
     * One flag per entry of mEventCards, with index 0 always true; updateMilestone replaces the
     * whole list rather than editing it.
     */
    List<Boolean> mMileStone = new ArrayList<>();
    private WeakReference<Context> mContextRef;
    private OnExpandOrCollapseIndicatorClickListener cardExpandedListener;
    /**
     * Group position of the first ordinary event that has not started yet, or -1 when there is
     * none; it is passed to getCardType so that row can render differently.
     */
    private int firstCountdownableCardIndex = -1;
    /**
     * Day summaries keyed by offset from today (0 is today); SparseArray keeps its keys in
     * ascending order, which gives mixedCardList its chronological day order.
     */
    private SparseArray<DailySummary> dailySummaryArray = new SparseArray<>();
    /**
     * Flattened rows: each day's summary header followed by that day's events.
     */
    private List<EventInfo> mixedCardList = new LinkedList<>();
    /**
     * Count of today's events, or 0 when the first listed day is not today; group positions up to
     * this value fall within today's block.
     */
    private int todayEventCount = 0;
    /**
     * Guards the list rebuilds; Java monitors are re-entrant, so onDismiss can call setEventCards
     * and updateMilestone while already holding it.
     */
    private final Object lock = new Object();

    private static class DaySpan {
        int startDayOffset = 0;
        int endDayOffset = 0;
    }

    /**
     * Returns the range of day offsets, measured from today's midnight, under which the event is
     * listed. A start before today is clamped to 0, so an event that began yesterday and is still
     * running appears under today. The end is taken from endTime - 1, so an event ending exactly
     * at midnight stays on its last day: 23:00 to 00:00 the next day gives end offset 0, not 1.
     * Under ONLY_AT_START_DATE, or when the end falls before the clamped start, the span collapses
     * to the start day.
     */
    private static DaySpan getEventSpan(EventInfo event) {
        DaySpan span = new DaySpan();

        int startDayOffset = Days.daysBetween(DateTime.now().withMillisOfDay(0),
                new DateTime(event.getStartTime()).withMillisOfDay(0)).getDays();
        if (startDayOffset < 0) {
            startDayOffset = 0;
        }

        span.startDayOffset = startDayOffset;

        int endDayOffset = Days.daysBetween(DateTime.now().withMillisOfDay(0),
                new DateTime(event.getEndTime() - 1).withMillisOfDay(0)).getDays();
        if (endDayOffset < startDayOffset || sOverNightEventRenderingPolicy == OVERNIGHT_EVENT_RENDERING_POLICY.ONLY_AT_START_DATE) {
            endDayOffset = startDayOffset;
        }
        span.endDayOffset = endDayOffset;
        return span;
    }

    public DailyViewAdapter(WeakReference<Context> contextRef,
                            OnExpandOrCollapseIndicatorClickListener cardExpandedListener) {
        this.mContextRef = contextRef;
        this.cardExpandedListener = cardExpandedListener;
    }

    /**
     * True only for a non-null ordinary event whose start is still in the future.
     */
    private boolean isCardCountdownable(EventInfo card) {
        return card != null && card.getCardType(false) == CardType.EVENT_ORDINARY.ordinal()
                && card.getStartTime() > System.currentTimeMillis();
    }

    /**
     * A summary never gets a milestone, and the first event after a summary always does.
     * Otherwise, start times are cut to the whole minute. Events in the same minute share the
     * previous marker: 10:00:30 and 10:00:50 both become 10:00. An event in a different minute
     * gets a marker only if it starts more than one minute after now.
     */
    private boolean shouldRenderMilestone(EventInfo card, EventInfo prevCard) {
        boolean result;
        if (card instanceof DailySummary) {
            result = false;
        } else if (prevCard instanceof DailySummary) {
            result = true;
        } else {
            long eventStartTime = card.getStartTime();
            long prevEventStartTime = prevCard.getStartTime();
            long normalizedEventStarTime = eventStartTime - eventStartTime % 60000L; // milliseconds
            long normalizedPrevEventStartTime = prevEventStartTime - prevEventStartTime % 60000L; // milliseconds
            if (normalizedEventStarTime == normalizedPrevEventStartTime) {
                result = false;
            } else {
                result = normalizedEventStarTime > System.currentTimeMillis() + 60000L;
            }
        }
        return result;
    }

    /**
     * Each event is added to the summary of every day in its span that lies below
     * ContentProviderUtils.daysRestrictCount, and a day's summary is created at that day's
     * midnight the first time it is needed. Example with today's header hidden: A and B today and
     * C tomorrow give rows [A, B, summary(+1), C] and todayEventCount 2. An empty list leaves both
     * collections empty.
     */
    public void setEventCards(List<EventInfo> info) {
        synchronized (lock) {
            mEventCards = info;
            dailySummaryArray.clear();
            for (EventInfo event : info) {
                DaySpan span = getEventSpan(event);
                for (int i = span.startDayOffset; i < span.endDayOffset + 1; i++) {
                    if (i < ContentProviderUtils.daysRestrictCount) {
                        DailySummary summary = dailySummaryArray.get(i);
                        if (summary == null) {
                            summary = DailySummary.createSummaryForDate(DateTime.now().plusDays(i).withMillisOfDay(0).getMillis());
                            dailySummaryArray.put(i, summary);
                        }
                        summary.addCardToThisDay(event, false);
                    }
                }
            }
            mixedCardList.clear();
            for (int i = 0; i < dailySummaryArray.size(); i++) {
                int dayOffset = dailySummaryArray.keyAt(i);
                DailySummary summary = dailySummaryArray.get(dayOffset);
                // Only the first stored day sets todayEventCount: it is today's event count when
                // that day is today, and 0 otherwise. Today's header is kept only when
                // sRenderTodayDailySummary is set, while headers of later days are always added.
                if (i == 0) {
                    todayEventCount = dayOffset == 0 ? summary.getCardOfThisDay().size() : 0;
                    if (sRenderTodayDailySummary || dayOffset != 0) {
                        mixedCardList.add(summary);
                    }
                } else {
                    mixedCardList.add(summary);
                }
                mixedCardList.addAll(summary.getCardOfThisDay());
            }
        }// end of synchronized section
        // Milestones and firstCountdownableCardIndex are recomputed against the new event list and
        // day buckets.
        updateMilestone();
    }

    /**
     * The deck's cards, listed in place of the event cards when set (the deck-based widget
     * measures them).
     */
    public void setCards(List<Card> cards) {
        synchronized (lock) {
            deckCards = cards;
        }
    }

    @Override
    public int getGroupCount() {
        // Once a deck list is set, it takes over from the event rows for both the count and the
        // lookup.
        return deckCards != null ? deckCards.size() : mixedCardList.size();
    }

    @Override
    public Object getGroup(int pos) {
        return deckCards != null ? deckCards.get(pos) : mixedCardList.get(pos);
    }

    @Override
    public long getGroupId(int position) {
        return position;
    }

    /**
     * With today's header shown, the head row is at position 1. Otherwise it is position 0, or
     * position 1 when row 0 is the summary of a later day because the first listed day is not
     * today.
     */
    private boolean isFirstNonDailySummaryCard(final int groupPosition) {
        boolean result;
        if (sRenderTodayDailySummary) {
            result = (groupPosition == 1);
        } else {
            result = (groupPosition == 0)
                    || (groupPosition == 1 && getGroupCardType(0) == CardType.DAILY_SUMMARY.ordinal());
        }
        return result;
    }

    private int getTodayDailySummaryCardCount() {
        return sRenderTodayDailySummary ? 1 : 0;
    }

    /**
     * Renders the row through the event's own renderAsAppCard. It then applies the alternating
     * background, timeline connector, indicator and countdown visibility that depend on the row's
     * position.
     */
    @Override
    public View getGroupView(int position, boolean isExpanded, View convertView, ViewGroup parent) {
        View renderedView = null;
        EventInfo eventInfo = (EventInfo) getGroup(position);
        Context context = mContextRef.get();

        if (context == null) {
            // The context is held weakly, so no view is returned once it has been collected.
            return null;
        }

        TimestampType timestamp = getTimestampType(position);
        renderedView = eventInfo.renderAsAppCard(convertView, context, position, cardExpandedListener, isExpanded,
                firstCountdownableCardIndex, timestamp);

        // Backgrounds alternate by the index counted without summary headers, so a header between
        // days does not shift the stripe pattern.
        if (getGroupCardType(position) != CardType.DAILY_SUMMARY.ordinal()) {
            if (this.getCardIndexWithoutDailySummaryCard(position) % 2 == 0) {
                renderedView.setBackgroundResource(2131492909);
            } else {
                renderedView.setBackgroundResource(2131492908);
            }
        }

        if (timestamp != TimestampType.NONE) {
            CardHolder holder = (CardHolder) renderedView.getTag();
            // The head row hides the connector above its indicator because nothing comes before it
            // on the timeline; head rows and today rows use different indicator drawables.
            holder.timelineTopConnector.setVisibility(timestamp == TimestampType.HEAD ? View.INVISIBLE : View.VISIBLE);
            holder.timelineIndicator.setVisibility(View.VISIBLE);
            holder.timelineIndicator
                    .setBackgroundResource(timestamp == TimestampType.HEAD ? 2130837623
                            : 2130837622);
            if (timestamp == TimestampType.HEAD) {
                // The head's countdown shows only when the event starts before tomorrow's
                // midnight; otherwise it is INVISIBLE, which keeps its space in the layout.
                holder.countDown
                        .setVisibility(new DateTime(eventInfo.getStartTime())
                                .isBefore(DateTime.now().withMillisOfDay(0).plusDays(1)) ? View.VISIBLE : View.INVISIBLE);
            } else { // TimestampType.TODAY
                holder.countDown.setVisibility(View.VISIBLE);
            }
        } else if (getGroupCardType(position) != CardType.DAILY_SUMMARY.ordinal()) {
            CardHolder holder = (CardHolder) renderedView.getTag();
            // Subtracting the headers before this row turns the group position into an index in
            // mEventCards, where the milestone flags are stored. A row without a milestone removes
            // its indicator with GONE.
            if (mMileStone.get(position - getSummaryCardCountBeforeEventAtPosition(position))) {
                holder.timelineIndicator.setVisibility(View.VISIBLE);
                holder.timelineIndicator
                        .setBackgroundResource(2130837622);
            } else {
                holder.timelineIndicator.setVisibility(View.GONE);
            }
        }

        return renderedView;
    }

    @Override
    public int getGroupType(int position) {
        // View types come in two halves: rows with a timestamp use the card type unchanged, and
        // rows without one add the number of CardType values. This lets the list recycle the two
        // layouts separately.
        return ((EventInfo) getGroup(position)).getCardType(position == firstCountdownableCardIndex)
                + (getTimestampType(position) == TimestampType.NONE ? CardType.values().length : 0);
    }

    private int getGroupCardType(int groupViewIndex) {
        return ((EventInfo) getGroup(groupViewIndex))
                .getCardType(groupViewIndex == firstCountdownableCardIndex);
    }

    @Override
    public int getGroupTypeCount() {
        // Covers both halves of the range used by getGroupType.
        return CardType.values().length * 2;
    }

    /**
     * Summaries get NONE, the head row gets HEAD, and a row inside today's block gets TODAY only
     * when its event carries a milestone. Example with today's header hidden, rows [A, B, summary,
     * C] and todayEventCount 2: A is HEAD, B is TODAY if mMileStone.get(1) is true, and the
     * summary and C get NONE.
     */
    private TimestampType getTimestampType(int groupPosition) {
        TimestampType timestampType;
        if (getGroupCardType(groupPosition) == CardType.DAILY_SUMMARY.ordinal()) {
            timestampType = TimestampType.NONE;
        } else if (isFirstNonDailySummaryCard(groupPosition)) {
            timestampType = TimestampType.HEAD;
        } else if (todayEventCount > 0 && groupPosition <= todayEventCount) {
            if (mMileStone.get(groupPosition - getTodayDailySummaryCardCount())) {
                timestampType = TimestampType.TODAY;
            } else {
                timestampType = TimestampType.NONE;
            }
        } else {
            timestampType = TimestampType.NONE;
        }
        return timestampType;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public View getChildView(int groupViewIndex, int childViewIndex, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        // Child rows are the appendix cards of the event in this group, striped with the same
        // background as their parent row.
        View appendixView = mixedCardList.get(groupViewIndex).getAppendixCardAtChildPos(groupViewIndex,
                childViewIndex, isLastChild, convertView, mContextRef.get(), cardExpandedListener);

        if (getCardIndexWithoutDailySummaryCard(groupViewIndex) % 2 == 0) {
            appendixView.setBackgroundResource(2131492909);
        } else {
            appendixView.setBackgroundResource(2131492908);
        }

        return appendixView;
    }

    @Override
    public int getChildrenCount(int groupViewIndex) {
        return mixedCardList.get(groupViewIndex).getAppendixCardCount();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    @Override
    public int getChildType(int groupViewIndex, int childIndex) {
        return mixedCardList.get(groupViewIndex).getAppendixCardType(childIndex);
    }

    @Override
    public int getChildTypeCount() {
        // getChildType has to return values from 0 to 3 to stay within this count.
        return 4;
    }

    @Override
    public void onCountDownDisplayUnitUpdate() {
        updateMilestone();
    }

    /**
     * Rebuilds the milestone flags for mEventCards and finds the group position of the first
     * future ordinary event. The adapter is notified only when the new flags differ from the old
     * ones in size or in some value.
     */
    private void updateMilestone() {
        synchronized (lock) {
            ArrayList<Boolean> newMileStones = new ArrayList<>();
            newMileStones.add(true);

            firstCountdownableCardIndex = -1;
            for (int i = 0; i < mEventCards.size(); i++) {
                if (i > 0) {
                    if (shouldRenderMilestone(mEventCards.get(i), mEventCards.get(i - 1))) {
                        newMileStones.add(true);
                    } else {
                        newMileStones.add(false);
                    }
                }

                if (firstCountdownableCardIndex == -1 && isCardCountdownable(mEventCards.get(i))) {
                    // Converts the event index to a group position by adding the headers placed
                    // before it. Example with today's header hidden, rows [A, B, summary, C] and
                    // event C at index 2: getCardOffsetsForEventAtIndex(2) returns 4 and the
                    // header count before position 4 is 1, so the result is 0 + 2 + 1 = 3, which
                    // is C's row.
                    firstCountdownableCardIndex = getTodayDailySummaryCardCount() + i
                            + getSummaryCardCountBeforeEventAtPosition(getCardOffsetsForEventAtIndex(i));
                }
            }

            if (newMileStones.size() == mMileStone.size()) {
                for (int i = 0; i < newMileStones.size(); i++) {
                    if (newMileStones.get(i) != mMileStone.get(i)) {
                        notifyDataSetChanged();
                        break;
                    }
                }
            } else {
                notifyDataSetChanged();
            }
            mMileStone = newMileStones;
        }
    }

    @Override
    public Dismissable canDismiss(ExpandableListView expandableListView, int index) {
        synchronized (lock) {
            Dismissable dismissedEvent = null;
            if (index < mixedCardList.size() && index >= 0) {
                EventInfo event = mixedCardList.get(index);
                if (event instanceof Dismissable) {
                    dismissedEvent = (Dismissable) event;
                }
            } else {
                Logger.w(this, "Index error while dismissing");
            }
            return dismissedEvent;
        }
    }

    @Override
    public void onDismiss(ExpandableListView expandableListView, Dismissable dismissedObj) {
        synchronized (lock) {
            expandableListView.setOnTouchListener(null);
            expandableListView.setOnScrollListener(null);
            // Rebuilds the lists from a copy of mEventCards without the dismissed card.
            List<EventInfo> remainingCards = new ArrayList<>(mEventCards);
            remainingCards.remove(dismissedObj);
            setEventCards(remainingCards);
            // The dismissed card is notified only after the rows no longer contain it; the list is
            // then invalidated so every row is rebuilt.
            dismissedObj.onDismissed(expandableListView.getContext());
            updateMilestone();
            DailyViewAdapter.this.notifyDataSetInvalidated();
        }
    }

    /**
     * Walks the days in order, adding each day's header (today's only when shown) and its events
     * to a running row total. It returns the headers counted up to and including the first day
     * whose total reaches the position. Example with rows [A, B, summary, C]: position 3 stops at
     * tomorrow with a total of 4 and returns 1, while positions 0 to 2 stop at today and return 0.
     */
    private int getSummaryCardCountBeforeEventAtPosition(final int groupPosition) {

        int eventCount = 0;
        int summaryCardCount = 0;
        for (int i = 0; i < dailySummaryArray.size(); i++) {
            int key = dailySummaryArray.keyAt(i);
            if (key == 0) {
                summaryCardCount += getTodayDailySummaryCardCount();
            } else {
                summaryCardCount += 1;
            }
            DailySummary summary = dailySummaryArray.get(key);
            int size = summary.getCardOfThisDay().size();
            eventCount += (key == 0 ? getTodayDailySummaryCardCount() : 1) + size;
            if (eventCount >= groupPosition) {
                break;
            }
        }

        return summaryCardCount;
    }

    /**
     * Row index with headers subtracted, held at 0 or above by Math.max.
     */
    private int getCardIndexWithoutDailySummaryCard(int groupViewIndex) {
        return Math.max(groupViewIndex - getSummaryCardCountBeforeEventAtPosition(groupViewIndex), 0);
    }

    /**
     * Builds the app-widget version of the row at index. A timestamp is drawn only for a
     * non-summary row that falls within today's block and whose event has a milestone.
     */
    public RemoteViews getWidgetCard(Context context, int index, boolean isFirstCard) {

        EventInfo eventInfo = (EventInfo) getGroup(index);

        boolean shouldRenderTimestamp;
        if (getGroupCardType(index) != CardType.DAILY_SUMMARY.ordinal()) {
            if (index <= todayEventCount && mMileStone.get(index - getTodayDailySummaryCardCount())) {
                shouldRenderTimestamp = true;
            } else {
                shouldRenderTimestamp = false;
            }
        } else {
            shouldRenderTimestamp = false;
        }

        RemoteViews rv = eventInfo.renderAsWidgetCard(context, index,
                isFirstCard, shouldRenderTimestamp);

        // The fill-in intent carries the row index. It is attached to the card container only when
        // rendering produced views, and a null result is returned unchanged.
        Intent cardDeckIntent = new Intent("com.teltario.sitd.whatsnext.ACTION_SHOW_CARD_DECK");
        cardDeckIntent.putExtra("com.teltario.sitd.whatsnextwidget.ITEM_INDEX", index);

        if (rv != null) {
            rv.setOnClickFillInIntent(R.id.card_container_layout, cardDeckIntent);
        }

        return rv;
    }

    /**
     * Counts events day by day until the total passes eventIndex, then returns the rows (headers
     * included) through the end of that day. Example with rows [A, B, summary, C]: index 1 stops
     * at today and gives 2, while index 2 stops at tomorrow with 3 events and 1 header, giving 4.
     */
    private int getCardOffsetsForEventAtIndex(final int eventIndex) {
        int eventCount = 0;
        int summaryCardCount = 0;

        for (int i = 0; i < dailySummaryArray.size(); i++) {
            int key = dailySummaryArray.keyAt(i);
            if (key == 0) {
                summaryCardCount += getTodayDailySummaryCardCount();
            } else {
                summaryCardCount += 1;
            }
            DailySummary summary = dailySummaryArray.get(key);
            eventCount += summary.getCardOfThisDay().size();

            if (eventCount > eventIndex) {
                break;
            }
        }

        return eventCount + summaryCardCount;
    }
}
