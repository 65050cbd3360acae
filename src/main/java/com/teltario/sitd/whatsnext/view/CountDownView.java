/*
 * Shows a countdown to a target time as a vertical pair: a rounded quantity of days, hours or
 * minutes, a "now" string, or the day of month when the target falls on a later calendar day,
 * above a unit label. The inner chronometer recomputes its text on each tick and reposts itself on
 * the view's handler, with a delay chosen so the next tick lands near the moment the shown value
 * changes. It reports unit or quantity changes through OnCountDownUnitChangeListener. The outer
 * layout turns those reports into a plural unit string or an English month abbreviation, and tells
 * an optional weakly held listener when the label changes. Ticking runs only while the chronometer
 * is both started and visible.
 */
package com.teltario.sitd.whatsnext.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.ScaleXSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.sitd.whatsnext.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class CountDownView extends LinearLayout {
	/**
	 * Counts down toward mBase with its own base, listeners and running flags; start, stop and
	 * setBase never call the superclass, so only mTicker updates the text.
	 */
	static class CountdownChronometer extends Chronometer {

		private long mBase;

		private StringBuilder mRecycle = new StringBuilder(3);
		private Handler mPrevHandler;
		private Runnable mTicker;
		private boolean mStarted;
		private boolean mRunning;
		private OnChronometerTickListener mOnChronometerTickListener;
		private OnChronometerTickListener mOnCountdownCompleteListener;

		private boolean mVisible;
		/**
		 * Delay in ms before mTicker runs again; every updateText rewrites it so the next tick
		 * falls near the moment the shown value changes, e.g. 30000 when 150 s remain.
		 */
		private long NEXT_TIME_TICK = DateUtils.SECOND_IN_MILLIS;
		private OnCountDownUnitChangeListener onCountDownUnitChangedListener;
		/**
		 * Last quantity shown, e.g. 2.5 hours; formatRemainingTime compares against it to decide
		 * whether to notify the unit listener.
		 */
		private double currentQuanity = 0;
		/**
		 * Unit of the current text; SHOW_MONTH means the text is a day of month, UNKNOWN covers
		 * the "now" text and expiry.
		 */
		private COUNT_DOWN_UNIT countDownUnit = COUNT_DOWN_UNIT.UNKNOWN;
		public enum COUNT_DOWN_UNIT {
			DAY, HOUR, MINUTE, SECOND, UNKNOWN, SHOW_MONTH
		};

		/**
		 * Receives the unit and its quantity; base carries the target time in ms only for
		 * SHOW_MONTH, and every other call passes 0.
		 */
		public interface OnCountDownUnitChangeListener {
			void onCountDonwUnitChanged(COUNT_DOWN_UNIT newUnit,
					double remainUnitQuanity,long base);
		}

		public CountdownChronometer(Context context, AttributeSet attrs,
				int defStyle, long base) {
			super(context, attrs, defStyle);

			// Each run redraws; while time remains it notifies the tick listener and reposts
			// itself after NEXT_TIME_TICK, otherwise it fires the complete listener once and
			// stops. If mRunning was cleared, it only drops any queued copy of itself.
			mTicker = new Runnable() {
				public void run() {
					if (mRunning) {

						if (updateText(System.currentTimeMillis())) {
							dispatchChronometerTick();
							getHandler().postDelayed(mTicker, NEXT_TIME_TICK);

						} else {
							dispatchCountdownCompleteEvent();
							stop();
						}
					} else {
						getHandler().removeCallbacks(mTicker);
					}
				}
			};

			init(base);
		}

		public CountdownChronometer(Context context) {
			this(context, null, 0, 0L);
		}

		public CountdownChronometer(Context context, AttributeSet attrs) {
			this(context, attrs, 0, 0L);
		}

		private void init(long base) {
			mBase = base;

			// Renders once at construction so there is text before start(); the one- and
			// two-argument constructors pass base 0, which is already past, so the first text is
			// the "now" string with unit UNKNOWN.
			updateText(System.currentTimeMillis());
		}

		/**
		 * Set the time that the count-down timer is in reference to.
		 * 
		 * @param base
		 *            Milliseconds since the epoch, like
		 *            {@link System#currentTimeMillis()}.
		 */
		@Override
		public void setBase(long base) {
			// Only stores the base and redraws; ticking is not restarted here, so
			// CountDownView.setBase follows it with start().
			mBase = base;
			dispatchChronometerTick();
			updateText(System.currentTimeMillis());
		}

		/**
		 * Return the base time as set through {@link #setBase}.
		 */
		@Override
		public long getBase() {
			return mBase;
		}

		/**
		 * Set the listener to listen for chronometer ticks.
		 * 
		 * @param listener
		 *            The listener used to listen to chronometer ticks.
		 */
		@Override
		public void setOnChronometerTickListener(
				OnChronometerTickListener listener) {
			mOnChronometerTickListener = listener;
		}

		/**
		 * @return The listener (if any) that is listening for chronometer ticks.
		 */
		@Override
		public OnChronometerTickListener getOnChronometerTickListener() {
			return mOnChronometerTickListener;
		}

		/**
		 * Set the listener to listen for count down complete
		 * 
		 * @param listener
		 */
		public void setOnCompleteListener(OnChronometerTickListener listener) {
			mOnCountdownCompleteListener = listener;
		}

		/**
		 * Start counting down. This does not affect the base as set from
		 * {@link #setBase}, just the view display.
		 * 
		 * Chronometer works by regularly scheduling messages to the handler,
		 * even when the Widget is not visible. To make sure resource leaks do
		 * not occur, the user should make sure that each start() call has a
		 * reciprocal call to {@link #stop}.
		 */
		@Override
		public void start() {
			mStarted = true;
			// Reset before updateRunning, though the updateText call inside it recomputes the
			// delay from the new remaining time.
			NEXT_TIME_TICK = DateUtils.SECOND_IN_MILLIS;
			updateRunning();
		}

		/**
		 * Stop counting down. This does not affect the base as set from
		 * {@link #setBase}, just the view display.
		 * 
		 * This stops the messages to the handler, effectively releasing
		 * resources that would be held as the chronometer is running, via
		 * start().
		 */
		@Override
		public void stop() {
			mStarted = false;
			updateRunning();
		}

		@Override
		protected void onDetachedFromWindow() {
			// Clearing mVisible makes updateRunning drop the queued ticker, so no tick outlives
			// the attachment.
			mVisible = false;
			updateRunning();

			super.onDetachedFromWindow();
		}

		@Override
		protected void onWindowVisibilityChanged(int visibility) {
			// Window visibility is the visible half of the running condition: hiding the window
			// pauses ticks, and showing it resumes them if start() was called.
			mVisible = visibility == VISIBLE;
			updateRunning();
			super.onWindowVisibilityChanged(visibility);
		}

		/**
		 * Draws the text for time now and sets NEXT_TIME_TICK. It returns false only in the
		 * same-day branch once less than one whole second remains (999 ms / 1000 = 0), which ends
		 * the countdown. It is synchronized on the chronometer, so concurrent callers cannot
		 * interleave their writes to the unit, quantity and delay fields.
		 */
		private synchronized boolean updateText(long now) {
			long seconds = (mBase - now) / 1000;

			boolean isRun = true;

			Spannable text = null;

			DateTime eventTime = new DateTime(mBase);

			// Compares local calendar days at midnight, not elapsed time: at 23:50, a target
			// tomorrow at 00:30 counts as a later day and is shown as its day of month.
			if (Days.daysBetween(DateTime.now().withMillisOfDay(0),
					eventTime.withMillisOfDay(0)).getDays() > 0) {
				// The event is on a later day: show its day of month.
				text = new SpannableString(String.valueOf(eventTime
						.getDayOfMonth()));
				// Sleeps until the next local midnight, when the day check is evaluated again; at
				// 18:00 the delay is 6 hours.
				NEXT_TIME_TICK = DateTime.now().withMillisOfDay(0).plusDays(1)
						.getMillis()
						- DateTime.now().getMillis();
				countDownUnit = COUNT_DOWN_UNIT.SHOW_MONTH;
				// Passes mBase so the listener can build the month label from it.
				if (onCountDownUnitChangedListener != null)
					onCountDownUnitChangedListener.onCountDonwUnitChanged(
							countDownUnit, 0, mBase);
				setTextAppearance(getContext(), R.style.CardDate);

			} else {
				setTextAppearance(getContext(), R.style.CardCountDown);

				if (seconds > 120) {
					NEXT_TIME_TICK = DateUtils.MINUTE_IN_MILLIS;
				} else {
					NEXT_TIME_TICK = DateUtils.SECOND_IN_MILLIS;
				}

				// Expired or under one second away: clamp to 0, report UNKNOWN with no quantity,
				// and return false so the ticker fires the completion event.
				if (seconds <= 0) {
					seconds = 0;
					isRun = false;
					countDownUnit = COUNT_DOWN_UNIT.UNKNOWN;
					if (onCountDownUnitChangedListener != null)
						onCountDownUnitChangedListener.onCountDonwUnitChanged(
								countDownUnit, 0, 0);
				}
				text = new SpannableString(formatRemainingTime(mRecycle,
						seconds));
			}

			// Spreads the characters with no-break spaces: two between digits and one next to a
			// '.', so "12" becomes 1, space, space, 2, and "2.5" becomes 2, space, '.', space, 5.
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < text.length(); i++) {
				sb.append(text.charAt(i));
				if (i + 1 < text.length()) {
					sb.append("\u00A0");
					if (text.charAt(i) == '.' || text.charAt(i + 1) == '.') {
					} else {
						sb.append("\u00A0");
					}
				}

			}
			Spannable s = new SpannableString(sb.toString());

			// Single characters get no spans; otherwise every spacer gets ScaleXSpan(-0.1f), and
			// each '.' starts a RelativeSizeSpan(0.8f) running to the end, so the fractional part
			// of "2.5" draws at 80% size.
			if (sb.toString().length() > 1) {
				for (int i = 0; i < sb.toString().length(); i++) {
					if (sb.toString().charAt(i) == '\u00A0')
						s.setSpan(new ScaleXSpan(-0.1f), i, i + 1,
								Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					if (sb.toString().charAt(i) == '.')
						s.setSpan(new RelativeSizeSpan(0.8f), i,
								sb.toString().length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}

			super.setText(s, TextView.BufferType.SPANNABLE);
			invalidate();
			return isRun;
		}

		/**
		 * Recomputes running as visible && started and brings the queued ticker in line with it.
		 * With no handler (not attached) nothing changes, mRunning included, so the work happens
		 * on the next call after attachment.
		 */
		private void updateRunning() {

			boolean running = mVisible && mStarted;

			if (this.getHandler() != null) {
				if (running) {

					if (updateText(System.currentTimeMillis())) {
						dispatchChronometerTick();
						// Removing before posting keeps at most one ticker queued when start() is
						// called repeatedly.
						getHandler().removeCallbacks(mTicker);
						getHandler().postDelayed(mTicker, NEXT_TIME_TICK);
					} else {
						// If the target has already passed, the ticker is not queued, and the
						// complete listener is not called from this path.
						running = false;
						getHandler().removeCallbacks(mTicker);
					}
				} else {
					getHandler().removeCallbacks(mTicker);
				}
				mRunning = running;
			}
		}

		void dispatchChronometerTick() {
			if (mOnChronometerTickListener != null) {
				mOnChronometerTickListener.onChronometerTick(this);
			}
		}

		void dispatchCountdownCompleteEvent() {
			if (mOnCountdownCompleteListener != null) {
				// Completion reuses the tick listener type and passes this chronometer.
				mOnCountdownCompleteListener.onChronometerTick(this);
			}
		}

		/**
		 * Format the remaining time to the given StringBuilder and update the
		 * current count down unit and quantity.
		 * 
		 * @param recycle
		 *            A StringBuilder to recycle. The result is also returned
		 *            as a String for convenience.
		 * @param secondsElapsed
		 *            The remaining time in seconds.
		 * @return A String representing the given time interval.
		 */

		private String formatRemainingTime(StringBuilder recycle,
				long secondsElapsed) {
			long hours = 0;

			long minutes = 0;

			long days = 0;

			long seconds_left = 0;
			recycle.setLength(0);
			COUNT_DOWN_UNIT oldCounDownUnit = countDownUnit;
			double oldQuanity = currentQuanity;

			// A day or more: whole days plus a step from the remainder, where 19 h or more adds 1
			// and 7 h or more adds 0.5; 1 day 8 h gives 1.5 and 2 days 20 h gives 3.
			if (secondsElapsed >= 3600 * 24) {
				seconds_left = secondsElapsed % (3600 * 24);

				days = secondsElapsed / (3600 * 24);

				double fraday = 0;
				if (seconds_left >= 3600 * 19) {
					fraday = 1;
				} else if (seconds_left >= 3600 * 7) {
					fraday = 0.5;
				}

				countDownUnit = COUNT_DOWN_UNIT.DAY;
				currentQuanity = days + fraday;

				recycle.append(days + fraday);

			} else {
				// Hours with a half step: a remainder of 46 min or more adds 1 and 16 min or more
				// adds 0.5. That threshold is subtracted, so seconds_left becomes the time until
				// the shown value drops. For 5400 s this gives 1.5 with the next tick in 840 s, at
				// exactly 1 h 16 min.
				if (secondsElapsed >= 3600) {

					seconds_left = secondsElapsed % 3600;

					double frahr = 0;
					hours = secondsElapsed / 3600;

					if (seconds_left >= 46 * 60) {
						frahr = 1;
						seconds_left -= 46 * 60;
					} else if (seconds_left >= 16 * 60) {
						frahr = 0.5;
						seconds_left -= 16 * 60;
					}
					countDownUnit = COUNT_DOWN_UNIT.HOUR;
					currentQuanity = hours + frahr;
					recycle.append(hours + frahr);

				} else {
					// Whole minutes, floored; 150 s shows 2 with seconds_left 30, so the next tick
					// comes when 2 minutes remain.
					if (secondsElapsed >= 60) {
						minutes = secondsElapsed / 60;
						seconds_left = secondsElapsed % 60;

						currentQuanity = minutes;
						countDownUnit = COUNT_DOWN_UNIT.MINUTE;
						recycle.append(minutes);

					} else {

						// From 0 to 59 s this shows the "now" string with unit UNKNOWN;
						// seconds_left stays 0, so the ticker then runs every second.
						if (secondsElapsed >= 0) {
							countDownUnit = COUNT_DOWN_UNIT.UNKNOWN;
							recycle.append(getResources().getString(
									R.string.countdown_now));
						}
					}
				}
			}

			// strip a trailing ".0" from whole quantities
			if (recycle.indexOf(".0") >= 0) {

				// Cuts from ".0" to the end: 3.0 becomes "3", while 1.5 and 10.5 contain no ".0"
				// and stay as they are.
				recycle.replace(recycle.indexOf(".0"), recycle.length(), "");

			}

			// A zero remainder means the value just crossed a boundary, so check again in one
			// second.
			if (seconds_left != 0)
				NEXT_TIME_TICK = seconds_left * 1000;
			else
				NEXT_TIME_TICK = DateUtils.SECOND_IN_MILLIS;
			// Notifies only when the unit or the quantity changed, so per-second ticks within the
			// same minute stay silent; these calls pass 0 as the base.
			if (oldCounDownUnit != countDownUnit) {
				if (onCountDownUnitChangedListener != null)
					onCountDownUnitChangedListener.onCountDonwUnitChanged(
							countDownUnit, currentQuanity, 0);
			} else if (oldQuanity != currentQuanity) {

				if (onCountDownUnitChangedListener != null)
					onCountDownUnitChangedListener.onCountDonwUnitChanged(
							countDownUnit, currentQuanity, 0);

			}
			return recycle.toString();

		}

		public void setOnCountDownUnitChangedListener(
				OnCountDownUnitChangeListener listener) {
			onCountDownUnitChangedListener = listener;

			// Calls the new listener at once with the current unit and quantity so it starts in
			// sync; the listener must be non-null because it is invoked without a check.
			onCountDownUnitChangedListener.onCountDonwUnitChanged(
					countDownUnit, currentQuanity, 0);

		}

		/*
		 * Convenience method to get the handler for mTicker and do basic
		 * bookkeeping to track it.
		 */
		@Override
		public Handler getHandler() {

			// When the attached handler changes, for example to null after detach, tickers queued
			// on the old handler are removed so they cannot keep running there.
			Handler ret = super.getHandler();
			if (ret != mPrevHandler) {
				if (mPrevHandler != null) {
					mPrevHandler.removeCallbacks(mTicker);
				}
				mPrevHandler = ret;
			}

			return ret;

		}

	}

	/**
	 * Held weakly so this view alone does not keep the listener reachable; a cleared reference is
	 * simply skipped.
	 */
	private WeakReference<CountDownDisplayUnitUpdateListener> mCountDownDisplayUnitUpdateListener;

	TextView mCountDownUnit;
	CountdownChronometer countdownChronometer;

	public interface CountDownDisplayUnitUpdateListener {
		public void onCountDownDisplayUnitUpdate();

	}

	/**
	 * Text appearances for the quantity and unit views; the quanityStyle and unitStyle XML
	 * attributes override the CardCountDown default.
	 */
	int QuanityStyle = R.style.CardCountDown;
	int UnitStyle = R.style.CardCountDown;

	float unitMarginTop = 0;
	/**
	 * Last reported unit; together with OLD_COUNT_DOWN_UNIT_STRING it limits display notifications
	 * to real label changes.
	 */
	CountdownChronometer.COUNT_DOWN_UNIT unit = CountdownChronometer.COUNT_DOWN_UNIT.UNKNOWN;

	public CountDownView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Children are built with the application context, so their resources and styles resolve
		// against the application rather than the hosting activity.
		init(context.getApplicationContext(), attrs);
	}

	public void setCountDownDisplayUnitUpdateListener(
			CountDownDisplayUnitUpdateListener listener) {
		if (listener != null)
			mCountDownDisplayUnitUpdateListener = new WeakReference<CountDownView.CountDownDisplayUnitUpdateListener>(
					listener);
		else
			mCountDownDisplayUnitUpdateListener = null;
	}

	public CountDownView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context.getApplicationContext(), attrs);
	}

	public CountDownView(Context context) {
		super(context);
		init(context.getApplicationContext(), null);
	}

	String OLD_COUNT_DOWN_UNIT_STRING = "";

	private void init(Context context, AttributeSet attr) {

		if (attr != null) {

			// Load attributes
			final TypedArray a = context.getTheme().obtainStyledAttributes(
					attr, R.styleable.CountDownView, 0, 0);

			// Styles
			try {

				QuanityStyle = a.getResourceId(
						R.styleable.CountDownView_quanityStyle,
						R.style.CardCountDown);
				UnitStyle = a.getResourceId(R.styleable.CountDownView_unitStyle,
						R.style.CardCountDown);
				unitMarginTop = a
						.getDimension(
								R.styleable.CountDownView_unitMarginTop, 0);

			} finally {
				// Recycled in finally so the TypedArray is returned even if reading a value
				// throws.
				a.recycle();
			}

		}

		this.setOrientation(VERTICAL);
		// Created with base 0, so it shows the "now" text until setBase is called.
		countdownChronometer = new CountdownChronometer(context);
		countdownChronometer.setTextAppearance(context, QuanityStyle);
		mCountDownUnit = new TextView(context);
		LayoutParams mCountDownUnitLyoutParam = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// getDimension already yields pixels; the value is truncated to int for the top margin.
		mCountDownUnitLyoutParam.setMargins(0, (int) unitMarginTop, 0, 0);
		mCountDownUnitLyoutParam.gravity = Gravity.CENTER_HORIZONTAL;
		mCountDownUnit.setLayoutParams(mCountDownUnitLyoutParam);
		mCountDownUnit.setTextAppearance(context, UnitStyle);
		// Registering fires this callback at once with UNKNOWN. With resId 0 and the unit and text
		// equal to the field defaults, that first call only sets CardDesc and an empty label,
		// without notifying.
		countdownChronometer
				.setOnCountDownUnitChangedListener(new CountdownChronometer.OnCountDownUnitChangeListener() {

					@Override
					public void onCountDonwUnitChanged(CountdownChronometer.COUNT_DOWN_UNIT newUnit,
							double quanity, long instant) {

						int resId = 0;
						String countDownUnitText = "";
						// DAY, HOUR, MINUTE and SECOND pick a plurals resource; SHOW_MONTH builds
						// the label from instant, which is mBase on that path; UNKNOWN leaves the
						// label empty.
						switch (newUnit) {
						case DAY:
							resId = R.plurals.countdown_days;
							break;
						case HOUR:
							resId = R.plurals.countdown_hours;
							break;
						case MINUTE:
							resId = R.plurals.countdown_minutes;
							break;
						case SECOND:
							resId = R.plurals.countdown_seconds;
							break;
						case SHOW_MONTH:

							// A three-letter English month in upper case, such as "MAR", whatever
							// the device locale.
							SimpleDateFormat smf = new SimpleDateFormat("MMM",
									Locale.ENGLISH);
							countDownUnitText = smf.format(new Date(instant))
									.toUpperCase(Locale.ENGLISH);

							mCountDownUnit.setTextAppearance(getContext(),
									R.style.CardDateDesc);
							break;
						default:
							mCountDownUnit.setTextAppearance(getContext(),
									R.style.CardDesc);
							break;
						}

						String newCountDownUnitText = "";
						// Plural labels use the locale-adjusted count from getQuanity, so 2.5
						// hours selects the form for 3.
						if (resId != 0) {
							newCountDownUnitText = mCountDownUnit
									.getContext()
									.getResources()
									.getQuantityString(resId,
											getQuanity(quanity));
							mCountDownUnit.setText(newCountDownUnitText);
							mCountDownUnit.setTextAppearance(getContext(),
									R.style.CardDesc);

						} else {
							mCountDownUnit.setText(countDownUnitText);
						}

						// Month and empty labels leave newCountDownUnitText empty, so for them
						// only a unit change notifies; plural labels also notify when their
						// wording changes.
						if (unit != newUnit
								|| !OLD_COUNT_DOWN_UNIT_STRING
										.equals(newCountDownUnitText)) {
							if (mCountDownDisplayUnitUpdateListener != null
									&& mCountDownDisplayUnitUpdateListener
											.get() != null)
								mCountDownDisplayUnitUpdateListener.get()
										.onCountDownDisplayUnitUpdate();
						}
						unit = newUnit;
						OLD_COUNT_DOWN_UNIT_STRING = newCountDownUnitText;
					}
				});

		countdownChronometer.setGravity(Gravity.CENTER_HORIZONTAL);
		mCountDownUnit.setGravity(Gravity.CENTER_HORIZONTAL);
		addView(countdownChronometer);
		addView(mCountDownUnit);

	}

	// French and Arabic plural rules need adjusted quantities to pick the
	// right plural string.
	private int getQuanity(double currentQuanity) {

		// In French any value below 2, such as 1.5, counts as 1; in Arabic a value strictly
		// between 1 and 2 becomes 100; elsewhere the value is rounded up, so 1.5 counts as 2.
		if (Locale.getDefault().getLanguage().equals("fr")
				&& currentQuanity < 2) {
			return 1;
		} else if (Locale.getDefault().getLanguage().equals("ar")
				&& currentQuanity > 1 && currentQuanity < 2) {
			return 100;
		} else
			return (int) Math.ceil(currentQuanity);

	}

	/**
	 * Set's the base for the count down in milliseconds since January 1, 1970
	 * 00:00:00 UTC (like {@link System#currentTimeMillis()}).
	 * 
	 * @param base
	 */
	public void setBase(long base) {
		countdownChronometer.setBase(base);
		// Restarting redraws and reschedules at once for the new base instead of waiting out the
		// old delay.
		countdownChronometer.start();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// start() sets only the started half of the condition; ticks run only if the chronometer's
		// window is also visible.
		countdownChronometer.start();
	}

	@Override
	protected void onDetachedFromWindow() {
		countdownChronometer.stop();
		// Both listeners are dropped on detach, so a reattached view stays silent until its owner
		// sets them again.
		setCountDownDisplayUnitUpdateListener(null);
		setOnCountDownCompletedListener(null);

		super.onDetachedFromWindow();

	}

	public void setOnCountDownCompletedListener(
			Chronometer.OnChronometerTickListener listener) {
		countdownChronometer.setOnCompleteListener(listener);
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);

		// Reacts to the visibility of this view or any ancestor (changedView), pausing the ticker
		// while hidden.
		if (visibility == (View.VISIBLE)) {
			countdownChronometer.start();
		} else {
			countdownChronometer.stop();
		}
	}

}
