/*
 * Supplies the rows of the collection widget: row 0 is a fixed indicator view and each later row
 * is one card group from a DailyViewAdapter. onDataSetChanged rebuilds the adapter from the
 * unexpired "juice" rows, reorders weather cards, and schedules a repeating WhatsNextService alarm
 * for the next moment the list could change. When there is no cursor or no rows, it instead
 * broadcasts a full widget update.
 */
package com.teltario.sitd.whatsnext.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.teltario.sitd.pkgevent.CalendarEvent;
import com.teltario.sitd.pkgevent.CardType;
import com.teltario.sitd.pkgevent.EventInfo;
import com.teltario.sitd.pkgevent.RenderingStrategy;
import com.teltario.sitd.pkgevent.WeatherEvent;
import com.teltario.sitd.tool.UtilityTools;
import com.teltario.sitd.whatsnext.DailyViewAdapter;
import com.teltario.sitd.whatsnext.Logger;
import com.teltario.sitd.whatsnext.R;
import com.teltario.sitd.whatsnext.contentprovider.ContentProviderUtils;
import com.teltario.sitd.whatsnext.contentprovider.WhatsNextContentProvider;
import com.teltario.sitd.whatsnext.service.WhatsNextService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.joda.time.DateTime;

public class RemoteCardDeckFactory implements RemoteViewsService.RemoteViewsFactory {
	private DailyViewAdapter dailyViewAdapter;
	private final Context mContext;
	/**
	 * Weakly cached, so the loading layout is reused between calls but rebuilt by getLoadingView
	 * after it has been collected.
	 */
	WeakReference<RemoteViews> sLoadingViewRef;

	public RemoteCardDeckFactory(Context context, Intent intent) {
		mContext = context;
	}

	@Override
	public int getCount() {
		int count;
		if (dailyViewAdapter == null) {
			count = 0;
			Logger.i("widget count = " + count);
		} else {
			// One extra row for the indicator at position 0, e.g. 3 card groups give a count of 4;
			// with no adapter yet, the widget shows no rows.
			count = dailyViewAdapter.getGroupCount() + 1;
			Logger.i("widget count = " + count);
		}
		return count;
	}

	private int getNormalizedCardPosition(int position) {
		// Skips the indicator row, so position 1 maps to group 0.
		return position - 1;
	}

	@Override
	public long getItemId(int position) {
		return dailyViewAdapter == null ? 0 : dailyViewAdapter.getGroupId(getNormalizedCardPosition(position));
	}

	@Override
	public RemoteViews getLoadingView() {
		if (sLoadingViewRef == null || sLoadingViewRef.get() == null) {
			sLoadingViewRef = new WeakReference<RemoteViews>(new RemoteViews(
					mContext.getPackageName(), R.layout.widget_card_loading_big));
		}
		return sLoadingViewRef.get();
	}

	@Override
	public RemoteViews getViewAt(int position) {
		RemoteViews view;
		if (position == 0) {
			view = new RemoteViews(mContext.getPackageName(), R.layout.widget_dailyview_indicator);
		} else if (dailyViewAdapter != null) {
			int normalizedCardPosition = getNormalizedCardPosition(position);
			// Positions past the last group, e.g. position 4 with 3 groups (index 3), get the
			// loading view instead of a card.
			if (normalizedCardPosition < dailyViewAdapter.getGroupCount()) {
				boolean isFirstCard = true;
				view = dailyViewAdapter.getWidgetCard(mContext, normalizedCardPosition,
						isFirstCard);
			} else {
				view = getLoadingView();
			}
		} else {
			view = getLoadingView();
		}
		return view;
	}

	@Override
	public int getViewTypeCount() {
		return 27;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public void onCreate() {
		// no-op
	}

	@Override
	public void onDataSetChanged() {
		// Selects only rows whose END_TIME has not passed, further narrowed by the
		// ContentProviderUtils restrictions, ordered by start TIME so cards arrive
		// chronologically.
		String selection = "END_TIME" + ">=" + Calendar.getInstance().getTimeInMillis()
						+ ContentProviderUtils.deleteRecordRestrict();
		selection += ContentProviderUtils.sevenDaysRestrict(mContext);
		Cursor cursor = mContext.getContentResolver().query(Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI, "juice"),
				new String[]{"TYPE", "EXTRA_INFO", "END_TIME", "TIME"}, selection, null,
				"TIME" + " ASC");

		List<EventInfo> cards = new ArrayList<EventInfo>();
		List<EventInfo> aqiCards = new ArrayList<EventInfo>();
		List<EventInfo> weatherChangeCards = new ArrayList<EventInfo>();
		List<EventInfo> normalWeatherCards = new ArrayList<EventInfo>();
		// Long.MAX_VALUE means no candidate yet; each row can only lower these two bounds.
		long nearestCardLifeCycleEnd = Long.MAX_VALUE;
		long nextTimelineValueChangeTick = Long.MAX_VALUE;
		boolean hasEarlyEventCard = false;
		DateTime now = DateTime.now();

		if (cursor != null) {
			try {
				int cursorCount = cursor.getCount();
				if (cursorCount > 0) {
					while (cursor.moveToNext()) {
						int type = cursor.getInt(cursor.getColumnIndex("TYPE"));
						String extraInfo = cursor.getString(cursor.getColumnIndex("EXTRA_INFO"));
						long cardLifeCycleEnd = cursor.getLong(cursor.getColumnIndex("END_TIME"));
						long eventStart = cursor.getLong(cursor.getColumnIndex("TIME"));

						if (cardLifeCycleEnd < nearestCardLifeCycleEnd) {
							nearestCardLifeCycleEnd = cardLifeCycleEnd;
						}
						// For events still to come, the candidate is the current time plus the
						// offset UtilityTools.getNextTimeTick computes from the event start and
						// the current minute; the smallest across rows is kept.
						if(eventStart > now.getMillis()) {
							long nextTick = DateTime.now().getMillis() + UtilityTools.getNextTimeTick(
						            eventStart, now.withSecondOfMinute(0).withMillisOfSecond(0));
						    if(nextTick < nextTimelineValueChangeTick) {
						        nextTimelineValueChangeTick = nextTick;
						    }
						}

						// Rows without EXTRA_INFO are skipped only after they have fed the
						// refresh-time bounds above, so they still affect when the alarm fires.
						if (extraInfo == null || extraInfo.isEmpty()) {
							continue;
						}
						switch (type) {
						case 0: {
							WeatherEvent weatherEvent = WeatherEvent.toEvent(extraInfo, type);
							cards.add(weatherEvent);
							// Weather cards also go into one of two buckets by isAbnormalWeather,
							// which prioritizeWeatherCards uses afterwards to reorder cards.
							if (weatherEvent.isAbnormalWeather()) {
								weatherChangeCards.add(weatherEvent);
							} else {
								normalWeatherCards.add(weatherEvent);
							}
							break;
						}
						case 16: {
							WeatherEvent pollutionEvent = WeatherEvent.toEvent(
									extraInfo, type);
							cards.add(pollutionEvent);
							aqiCards.add(pollutionEvent);
							break;
						}
						case 2:
						case 3:
						case 5:
						case 7:
						case 12:
						case 13:
						case 14:
						case 15: {
							CalendarEvent calEvent = CalendarEvent.toEvent(extraInfo, mContext);
							cards.add(calEvent);
							// Notes whether any calendar card has type CardType.EVENT_EARLY, which
							// adds the next midnight as a refresh candidate below.
							if(!hasEarlyEventCard && calEvent.getCardType(false) == CardType.EVENT_EARLY.ordinal()) {
							    hasEarlyEventCard = true;
							}
							break;
						}
						case 11: {
						    CalendarEvent lateEvent = CalendarEvent.toEvent(extraInfo, mContext);
							lateEvent.initialContactAttendess(mContext);
							// Late-event cards with no contact attendees, or that
							// RenderingStrategy says to render as ordinary events, have their
							// state set to 0 before they are added.
							if(lateEvent.getContactAttendess().isEmpty()
                                    || RenderingStrategy.getStrategy().renderAsOrdinaryEvent(lateEvent)) {
							    lateEvent.setState(0);
                            }
                            cards.add(lateEvent);
                            break;
                        }
						default:
							Logger.e(this, "Unhandeld card type " + type);
							break;
						}
					}
				} else {
					// An empty result rebuilds the whole widget through its provider instead of
					// updating the list, and dailyViewAdapter keeps its previous value.
					refleshWholeWidgetLayout();
					return;
				}
			} finally {
				cursor.close();
			}
		} else {
			refleshWholeWidgetLayout();
			return;
		}
		cards = UtilityTools.prioritizeWeatherCards(mContext, cards, aqiCards, weatherChangeCards, normalWeatherCards);
        // Takes the earlier of the nearest card expiry and the next timeline tick, e.g. expiry at
        // 10:30 and tick at 10:05 give 10:05; with an early-event card, the start of the next
        // local day also competes.
        long nextRefreshTime = Math.min(nearestCardLifeCycleEnd, nextTimelineValueChangeTick);
        if(hasEarlyEventCard) {
        	nextRefreshTime = Math.min(nextRefreshTime, 
        			DateTime.now().withMillisOfDay(0).plusDays(1).getMillis());
        }
        setRefreshListAlarm(mContext, nextRefreshTime);

		// The adapter is replaced, not updated, on each refresh.
		dailyViewAdapter = new DailyViewAdapter(new WeakReference<Context>(
				mContext), null);
		dailyViewAdapter.setEventCards(cards);
	}

	private void refleshWholeWidgetLayout() {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
		ComponentName thisWidget = new ComponentName(mContext, WhatsNextWidgetProvider.class);
		// Collects every placed WhatsNextWidgetProvider instance, so the update broadcast covers
		// all of them.
		int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(mContext, WhatsNextWidgetProvider.class));

		Intent widgetUpdate = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,widgetIds);
		// Deliver the update only to this app's widget provider
		widgetUpdate.setComponent(thisWidget);
		mContext.sendBroadcast(widgetUpdate);
		return;
	}

	@Override
	public void onDestroy() {
		// no-op
	}

	private static PendingIntent serviceIntent = null;

	/**
	 * Created once and cached statically, so the cancel in setRefreshListAlarm targets the same
	 * PendingIntent that was scheduled.
	 */
	public static PendingIntent getServicePendingIntent(Context context) {
		if (serviceIntent == null) {
			Intent intent = new Intent(context, WhatsNextService.class);
			serviceIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		return serviceIntent;
	}

	private static void setRefreshListAlarm(Context context, long refreshWhen) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		DateTime nextRefreshTime = new DateTime(refreshWhen).withSecondOfMinute(0).withMillisOfSecond(0);
		Logger.d(serviceIntent, "Set an alarm to refresh list at " + nextRefreshTime.toString());
		// Cancelling first leaves a single refresh schedule. The new alarm uses RTC, so it does
		// not wake the device; it starts at the minute-truncated time and then repeats every 5000
		// ms.
		am.cancel(getServicePendingIntent(context));
		am.setRepeating(AlarmManager.RTC, nextRefreshTime.getMillis(), 5000, getServicePendingIntent(context));
	}
}
