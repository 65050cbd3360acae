/*
 * Shows an event's time range, and in the last ten minutes before its start, if countdown is
 * enabled, an mm:ss countdown; tagged child views switch between the two layouts. The view is its
 * own Runnable: each updateCountDown redraws, toggles the tagged views and reposts itself on the
 * view's handler with a delay from getNextTimeTick. Once the due time has passed nothing is
 * reposted, so the view stays on the date-time text. Only the due time survives saved instance
 * state.
 */
package com.teltario.sitd.whatsnext.view;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.sitd.tool.TimeFormatUtil;
import com.teltario.sitd.whatsnext.R;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class EventCountDownView extends RelativeLayout implements Runnable {

	private TextView mDateTimeView;
	private TextView mTimeRemainingView;
	private RingTimer mRingTimer;

	// last handler returned by getHandler(), used to drop stale callbacks.
	private Handler mPrevHandler;

	/**
	 * The due time is kept both in ms and as mDueTime; setDueDate and onRestoreInstanceState
	 * update the two together.
	 */
	private long mDueTimeInMS = 0;

	private DateTime mDueTime = new DateTime(mDueTimeInMS);

	private long mEndTimeInMS = 0;

	/**
	 * When set, replaces the formatted time range in date-time mode.
	 */
	private String mAllDayString = null;
	/**
	 * enableCountDown allows the mm:ss mode; showDateTime records the mode updateCountDown last
	 * chose and drives getNextTimeTick and the view toggling.
	 */
	private boolean enableCountDown = false;
	private boolean showDateTime = false;

	public EventCountDownView(Context context) {
		super(context);
		init(context);
	}

	public EventCountDownView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public EventCountDownView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.section_view, this);
		mDateTimeView = (TextView) findViewById(R.id.datetime);
		mTimeRemainingView = (TextView) findViewById(R.id.timeRemaining);
		mRingTimer = (RingTimer) findViewById(R.id.ringTimer);
	}

	public void setDueDate(long dateTime, long endTime,
			boolean startCountDown) {
		enableCountDown = startCountDown;
		mEndTimeInMS = endTime;
		mDueTimeInMS = dateTime;
		mDueTime = new DateTime(mDueTimeInMS);
		// The ring timer gets the same due time as its base.
		mRingTimer.setBase(dateTime);
		updateCountDown();

	}

	public void setAllDayString(String allday) {
		mAllDayString = allday;
	}

	/**
	 * Delay until the next redraw; a result of 0 or less means scheduleUpdate posts nothing.
	 */
	private long getNextTimeTick(Duration duration) {
		long nextTimeTick = 0;
		if (showDateTime) {
			if (!enableCountDown) {
				// Countdown off: wake one hour before due, so due in 3 h gives 2 h, and due in 30
				// min gives a negative delay and no post.
				nextTimeTick = duration.getMillis() - DateUtils.HOUR_IN_MILLIS;
			} else {
				Duration timeToEvent = computeDurationToDue();
				// Due in 25 min gives a 15 min delay.
				if (timeToEvent != null
						&& timeToEvent.getStandardMinutes() >= 10) {

					// wake up when the last 10 minutes begin
					nextTimeTick = timeToEvent.minus(
							10 * DateUtils.MINUTE_IN_MILLIS).getMillis();
				} else {
					nextTimeTick = duration.getMillis()
							- DateUtils.HOUR_IN_MILLIS;
				}

			}

		} else {
			// Within the last 10 minutes before due time
			nextTimeTick = DateUtils.SECOND_IN_MILLIS;
		}

		return nextTimeTick;

	}

	private void toggleChildViewVisibiltiy() {
		// Ring-timer-tagged views show in date-time mode and progress-tagged views show in
		// countdown mode; each call sets the two sets to opposite visibility.
		ArrayList<View> views = ViewUtility.getViewsByTag(this, getResources()
				.getString(R.string.card_view_ring_timer_repsonsive_view_tag));

		for (View v : views) {
			v.setVisibility(showDateTime ? VISIBLE : GONE);

		}

		views = ViewUtility.getViewsByTag(this, getResources().getString(
				R.string.card_view_progress_repsonsive_view_tag));

		for (View v : views) {
			v.setVisibility(showDateTime ? GONE : VISIBLE);

		}
	}

	@Override
	public void run() {
		updateCountDown();
	}

	private void updateCountDown() {

		Duration timeToEvent = computeDurationToDue();
		try {
			// Countdown mode needs a future due time, countdown enabled and fewer than 10 whole
			// minutes; getStandardMinutes truncates, so 9 min 59 s qualifies.
			if (timeToEvent != null && enableCountDown
					&& timeToEvent.getStandardMinutes() < 10) {
				// Show progress
				showDateTime = false;

				// 545 s remaining gives "09:05".
				mTimeRemainingView.setText(String.format("%02d:%02d",
						timeToEvent.toPeriod().getMinutes(), timeToEvent
								.toPeriod().getSeconds()));
				mRingTimer.invalidate();
			} else {
				// Before countdown
				showDateTime = true;
				mDateTimeView.setVisibility(VISIBLE);
				mDateTimeView
						.setText(mAllDayString != null ? mAllDayString
								: getEventIntervalString(getContext(),
										mDueTimeInMS, mEndTimeInMS));

			}
		} catch (Resources.NotFoundException e) {
			// fail safe
		}

		toggleChildViewVisibiltiy();

		scheduleUpdate();

	}

	private Duration computeDurationToDue() {
		Duration timeToEvent = null;

		// Null when the due time is now or past, which also stops rescheduling.
		if (mDueTime.isAfterNow()) {

			timeToEvent = new Duration(DateTime.now().getMillis(),
					mDueTimeInMS);

		}
		return timeToEvent;
	}

	private void scheduleUpdate() {
		if (getHandler() != null) {
			// Removes any queued run first so at most one is pending on this handler.
			getHandler().removeCallbacks(this);
			Duration timeToEvent = computeDurationToDue();

			if (timeToEvent != null) {
				long nextTimeTick = getNextTimeTick(timeToEvent);

				if (nextTimeTick > 0) {
					getHandler().postDelayed(this, nextTimeTick);

				}
			}

		}

	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		scheduleUpdate();
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks();
		super.onDetachedFromWindow();

	}

	// Keep the due time across a config change.
	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		Bundle ss = new Bundle();
		ss.putParcelable("parent", superState);
		// Only the due time is saved; end time, all-day string and countdown flag are not.
		ss.putLong("base", mDueTimeInMS);
		return ss;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Expects the Bundle built by onSaveInstanceState; any other Parcelable fails the cast.
		Bundle ss = (Bundle) state;
		Parcelable superState = ss.getParcelable("parent");
		super.onRestoreInstanceState(superState);
		mDueTimeInMS = ss.getLong("base");
		mDueTime = new DateTime(mDueTimeInMS);
	}

	private String getEventIntervalString(Context ctx, long startMillis,
			long endMillis) {

		int flag = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH;
		// The regex strips a leading zero from an hour before a colon, so "09:30" becomes "9:30".
		String eventIntervalString = DateUtils
				.formatDateRange(ctx, startMillis, endMillis, flag)
				.replaceAll("([0])([0-9])(:)", "$2$3");

		if (TimeFormatUtil.isKitKatIssue(startMillis, endMillis)) {
			String regularExpression = TimeFormatUtil.getKitKatIssueRegular(
					ctx, startMillis, endMillis);
			eventIntervalString = eventIntervalString.replaceAll(
					regularExpression, "");

		}
		return eventIntervalString;

	}

	/*
	 * Convenience method to get the handler for this runnable and do basic
	 * bookkeeping to track it.
	 */
	@Override
	public Handler getHandler() {

		// Like the chronometer's override, it drops runs queued on a handler that is no longer
		// current, and logs the switch.
		Handler ret = super.getHandler();
		if (ret != mPrevHandler) {
			if (mPrevHandler != null) {
				mPrevHandler.removeCallbacks(this);
				Log.e("BUG!", "handler changed");
			}
			mPrevHandler = ret;
		}

		return ret;

	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);

		// Hiding this view or an ancestor cancels pending runs.
		if (visibility != (View.VISIBLE)) {
			removeCallbacks();
		}
	}

	private void removeCallbacks() {
		Handler handler = getHandler();
		if (handler != null) {
			handler.removeCallbacks(this);
		}
	}
}
