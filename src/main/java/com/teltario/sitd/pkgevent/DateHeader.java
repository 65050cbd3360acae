package com.teltario.sitd.pkgevent;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.teltario.sitd.tool.Formatter;
import com.teltario.sitd.whatsnext.view.OnExpandOrCollapseIndicatorClickListener;

import org.joda.time.DateTime;
import org.joda.time.Days;

/**
 * Header row for one day. It spans startTime to startTime plus one day.
 */
public class DateHeader extends EventInfo {
	private static class ViewHolder {
		TextView date;
	}

	/**
	 * Example: time 0 gives an endTime of 86400000.
	 */
	public static final DateHeader newHeaderForDay(long time) {
		DateHeader o = new DateHeader();
		o.setStartTime(time);
		o.setEndTime(time + DateUtils.DAY_IN_MILLIS);

		return o;
	}

	@Override
	public View renderAsAppCard(View cvt, Context ctx, int grpPos, OnExpandOrCollapseIndicatorClickListener cardClickListener, boolean hintExpanded, int lastCountdown)
	{
		if (cvt == null)
		{
			cvt = View.inflate(ctx, R.layout.event_date_header, null);
			ViewHolder holder = new ViewHolder();
			holder.date = (TextView) cvt.findViewById(R.id.date);
			cvt.setTag(holder);
		}

		ViewHolder holder = (ViewHolder) cvt.getTag();


		// today is local midnight, and daysBetween counts whole days. A header at 09:00 tomorrow
		// gives 1 and shows "tomorrow". Today, or any other day, shows the weekday and date.
		final DateTime today = DateTime.now().withMillisOfDay(0);
		final DateTime headerDay = new DateTime(getStartTime());

		String headerDayStr;
		if (Days.daysBetween(today, headerDay).getDays() == 1)	{
			headerDayStr = ctx.getString(R.string.tomorrow);
		} else {
			headerDayStr = DateUtils.formatDateTime(ctx, getStartTime(), Formatter.getNormalizedFormatterFlags(
					DateUtils.FORMAT_SHOW_WEEKDAY
							| DateUtils.FORMAT_SHOW_DATE));
		}

		holder.date.setText(headerDayStr);



		return cvt;
	}

	@Override
	public int getCardType() {
		// Taken from the CardType ordinal, so reordering that enum changes this value.
		return CardType.DATE_HEADER.ordinal();
	}

	@Override
	public View getAppendixCardAtChildPos(int grpPos, int childPos, boolean isExpanded, View cvt, Context ctx, OnExpandOrCollapseIndicatorClickListener onCardClickListener) {
		return null;
	}

	@Override
	public int getAppendixCardCount(){return 0;}

	@Override
	public int getAppendixCardType(int childPos)
	{

		return 0;
	}

}
