/*
 * Builds the lock-screen and cover widget views from rows of the app's content provider and
 * schedules their refresh. onUpdate and onAppWidgetOptionsChanged hand the work to the nested
 * UpdateService, which, for each chosen widget id, either builds one cover card (category 3) or
 * resets the shared height budget and builds a timeline of event cards through buildLayout.
 * buildLayout reads cards with getCardList and adds one row per card through buildNestLayout. Each
 * row and each connecting timeline adds its height to the static totalTimeLineLength, and the list
 * stops once that reaches lockscreen_max_height. getCardList also leaves the next wake-up time in
 * countDownFrequency, which the service passes to countDown to arm a repeating RTC alarm;
 * onDisabled cancels that alarm.
 */
package com.teltario.sitd.whatsnext.widget;

import android.app.AlarmManager;
import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.RemoteViews;

import com.teltario.pkgservice.PkgApplication;
import com.teltario.sitd.pkgevent.CalendarEvent;
import com.teltario.sitd.pkgevent.CardType;
import com.teltario.sitd.pkgevent.EventInfo;
import com.teltario.sitd.pkgevent.RenderingStrategy;
import com.teltario.sitd.pkgevent.WeatherEvent;
import com.teltario.sitd.tool.TimeFormatUtil;
import com.teltario.sitd.tool.UtilityTools;
import com.teltario.sitd.whatsnext.Logger;
import com.teltario.sitd.whatsnext.R;
import com.teltario.sitd.whatsnext.contentprovider.ContentProviderUtils;
import com.teltario.sitd.whatsnext.contentprovider.WhatsNextContentProvider;
import com.teltario.sitd.whatsnext.vipinfo.VIPInfo;
import com.teltario.sitd.whatsnext.vipinfo.VIPInfoWatcher;
import com.teltario.sitd.whatsnext.weather.WeatherForecast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

public class LockScreenWidgetProvider extends AppWidgetProvider{
	
	/**
	 * Height budget for the card list, set by initialLayoutHeightAndTotalTimeLine. It is
	 * Integer.MAX_VALUE when the widget options were missing or non-positive, and callers then
	 * skip the update.
	 */
	private static int lockscreen_max_height;
	private static int lockscreen_max_width;
	public static String CLICK_ACTION = "com.teltario.sitd.whatsnextwidget.CLICK";
	/**
	 * Running sum of every header, row and timeline height added while one layout is built. It is
	 * static, so it must be reset before each buildLayout call or heights from the previous build
	 * carry over.
	 */
	private static int totalTimeLineLength = 0;
	/**
	 * Set by buildNestLayout once totalTimeLineLength reaches the height budget. buildLayout reads
	 * it right after building each row and drops that row.
	 */
	private static boolean flag_check_cutoff_card = false;
	/**
	 * Despite its name, getCardList stores an absolute epoch time in milliseconds here, and the
	 * service passes it to countDown as the alarm start. If no card query has run in this process,
	 * it is still 60 000, which is earlier than now, so countDown only logs and arms nothing.
	 */
	private static long countDownFrequency = 60_000;
	/**
	 * Raised by onAppWidgetOptionsChanged so that the next onUpdate bypasses the 5-second throttle
	 * once and records its time.
	 */
	private static boolean addFlag = false;
	
	@Override
	public void onEnabled(Context context) {
		Logger.d("LockScreenWidgetProvider.onEnabled(Context context)");
	}
	
	/**
	 * A null intent is logged nowhere and not passed on. Otherwise the base class dispatches the
	 * broadcast to onUpdate, onEnabled, onDisabled or onAppWidgetOptionsChanged.
	 */
	@Override
	public void onReceive(Context ctx, Intent intent){
		if(intent != null){
			Logger.d("LockScreenWidgetProvider.onReceive(Context ctx, "
					+ intent.getAction() + ")");
			super.onReceive(ctx, intent);
		}
		
	}
	
	/**
	 * getWidgetState returns only CARD_LIST, NO_CONTENT_TO_DISPLAY or PROMPT_TO_ENABLE.
	 * buildLayout treats every state except PROMPT_TO_ENABLE the same way.
	 */
	private static enum WIDGET_RENDERING_POLICY {
		CARD_LIST,
		NO_CONTENT_TO_DISPLAY,
		PROMPT_TO_ENABLE,
		PROMPT_TO_SETUP_ACCOUNT
	};	

	/**
	 * Only PROMPT_TO_ENABLE leaves the container empty, so the empty view shows. The other states
	 * add an optional VIP row, a leading "now" row with its timeline, and then card rows until the
	 * height budget is used up. The caller must reset totalTimeLineLength and
	 * lockscreen_max_height first, because this method and buildNestLayout only add to them.
	 */
	private static RemoteViews buildLayout(Context context, int appWidgetId,
			WIDGET_RENDERING_POLICY widgetState) {
		Logger.d("LockScreenWidgetProvider.buildLayout(" + appWidgetId + ")");
		RemoteViews rv = new RemoteViews(context.getPackageName(),
				R.layout.whatsnext_lockscreen_widget_layout);
		rv.removeAllViews(R.id.Card_Listing_Container);
		rv.setEmptyView(R.id.Card_Listing_Container, R.id.whatsnext_empty);
		
		switch (widgetState) {
		case PROMPT_TO_ENABLE:
			break;
		default:
			// insert VIP info view
			VIPInfoWatcher vipWatcher = VIPInfoWatcher.getWatcher(context
					.getApplicationContext());
			VIPInfo infoCount = vipWatcher.getVInfo();
			// The VIP row is added only when the watcher reports a positive sum, and its height is
			// counted as the date text size.
			if (infoCount.getSum() > 0) {
				RemoteViews nestedRv = new RemoteViews(context.getPackageName(),
						R.layout.whatsnext_vip_info_entry);

				String vipInfo = context.getString(R.string.vipinfo);
				nestedRv.setTextViewText(R.id.whatsnext_message, vipInfo);

				rv.addView(R.id.Card_Listing_Container, nestedRv);
				// Compound assignment narrows the ceiled double back to int, so a dimension of
				// 17.5 adds 18.
				totalTimeLineLength += Math.ceil(context.getResources()
						.getDimension(
								R.dimen.lockscreen_whatsnext_date_textsize));
			}
			
			//get data from provider
			List<EventInfo> cardList = getCardList(context);
			if (cardList != null && cardList.size() > 0) {
				// This head row shows "now" and carries the timeline from the current time to the
				// first card. Its icon height and that timeline's length start the budget.
				RemoteViews nestRv = new RemoteViews(context.getPackageName(),
						R.layout.lockscreen_navigation_item_left);
				nestRv.setTextViewText(R.id.whatsnext_date_text,
						context.getString(R.string.now));
				nestRv.setImageViewResource(R.id.whatsnext_context_icon,
						R.drawable.card_icon_massage);
				
				long time = System.currentTimeMillis();
				rv.addView(R.id.Card_Listing_Container, decideTimeLineLength(cardList.get(0), time, context,nestRv));
				//initial widget length
				totalTimeLineLength += Math.ceil(context.getResources().getDimension(R.dimen.lockscreen_date_icon_height));
				totalTimeLineLength += getTimeLineLength(cardList.get(0), time, context);
				
				//insert card list view
				for (int i = 0; i < cardList.size(); i++) {
					// The row is built before the cutoff is checked, because buildNestLayout both
					// counts the row's height and sets the flag. The row that reaches the budget
					// is discarded and the loop ends. Ignoring timelines, with a budget of 400, a
					// running total of 100 and rows of 120, rows 0 and 1 are kept (220, 340), and
					// row 2 reaches 460 and is dropped.
					RemoteViews childRv = buildNestLayout(cardList,context,i);
					if(flag_check_cutoff_card){
						break;
					}
					rv.addView(R.id.Card_Listing_Container, childRv);
				}				
			}
			break;
		}
		return rv;
	}
	
	/**
	 * Reads unexpired rows (END_TIME at or after now, plus the delete and seven-day clauses) in
	 * ascending TIME order and turns each into a weather or calendar card. Weather cards are also
	 * sorted into three buckets for prioritizeWeatherCards. As a side effect, it sets
	 * countDownFrequency to the earliest moment the widget must be redrawn, but only when the
	 * cursor is non-null.
	 */
	private static List<EventInfo> getCardList(Context context){
		String selection = "END_TIME" + ">="
				+ java.util.Calendar.getInstance().getTimeInMillis();
		selection += ContentProviderUtils.deleteRecordRestrict();
		selection += ContentProviderUtils.sevenDaysRestrict(context);
		
		Cursor cursor = context
				.getContentResolver()
				.query(Uri.withAppendedPath(
						WhatsNextContentProvider.CONTENT_URI,
						"juice"),
						new String[] {"TYPE",
								"EXTRA_INFO", 
								"END_TIME",
								"TIME"}, selection,
						null, "TIME" + " ASC");
		List<EventInfo> cards = new ArrayList<EventInfo>();
		List<EventInfo> aqiCards = new ArrayList<EventInfo>();
		List<EventInfo> weatherChangeCards = new ArrayList<EventInfo>();
		List<EventInfo> normalWeatherCards = new ArrayList<EventInfo>();
		// Both start at Long.MAX_VALUE so that the first row always lowers them. If no row
		// qualifies, the final minimum stays at Long.MAX_VALUE.
		long nearestCardLifeCycleEnd = Long.MAX_VALUE;
		long nextTimelineValueChangeTick = Long.MAX_VALUE;
		boolean hasEarlyEventCard = false;
		DateTime now = DateTime.now();
		
		if (cursor != null) {
			try {
				cursor.getCount();
				while (cursor.moveToNext()) {
					int type = cursor.getInt(cursor
							.getColumnIndex("TYPE"));
					String extraInfo = cursor.getString(cursor
							.getColumnIndex("EXTRA_INFO"));
					long cardLifeCycleEnd = cursor
							.getLong(cursor
									.getColumnIndex("END_TIME"));
					long eventStart = cursor
                            .getLong(cursor
                                    .getColumnIndex("TIME"));
					if (cardLifeCycleEnd < nearestCardLifeCycleEnd) {
						nearestCardLifeCycleEnd = cardLifeCycleEnd;
					}
										
					//count down post time line render     		
                    if (eventStart > now.getMillis()) {
                    		// For an event still in the future, now plus the offset from
                    		// getNextTimeTick (measured from the current minute, truncated to zero
                    		// seconds) gives the next moment its displayed count changes. The
                    		// field is used as a scratch value here and is overwritten after the
                    		// loop.
                    		countDownFrequency = DateTime.now().getMillis() + (UtilityTools.getNextTimeTick(eventStart, now.withSecondOfMinute(0).withMillisOfSecond(0)));
                    		if(countDownFrequency < nextTimelineValueChangeTick){
                    		    nextTimelineValueChangeTick = countDownFrequency;
                    		}
                    }
					
					// Timing is collected before this check, so a row with empty EXTRA_INFO still
					// affects the refresh time but produces no card.
					if (extraInfo == null || extraInfo.isEmpty()) {
						continue;
					}
					// Types 0 and 16 become weather cards, while 2, 3, 5, 7, 11 and 12–15 become
					// calendar cards. Any other type is logged and skipped.
					switch (type) {
					case 0:
						WeatherEvent card = WeatherEvent.toEvent(extraInfo, type);
						cards.add(card);
						if (card.isAbnormalWeather()) {
							weatherChangeCards.add(card);
						} else {
							normalWeatherCards.add(card);
						}
						break;
					// all of these are calendar events
					case 2:
                    case 3:
                    case 5:
                    case 7:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
					    CalendarEvent calCard = CalendarEvent.toEvent(extraInfo,
							context);
					    cards.add(calCard);
					    if (!hasEarlyEventCard
					            && calCard.getCardType(false) == CardType.EVENT_EARLY.ordinal()) {
					        hasEarlyEventCard = true;
					    }
						break;
					case 11:
						CalendarEvent lateEventCard = CalendarEvent.toEvent(
								extraInfo, context);
						// The attendees must be loaded before they are checked. The card's state
						// is reset to 0 when there are no attendees or the rendering strategy says
						// to draw it as an ordinary event.
						lateEventCard.initialContactAttendess(context);
						if (lateEventCard.getContactAttendess().isEmpty()
								|| RenderingStrategy.getStrategy()
										.renderAsOrdinaryEvent(lateEventCard)) {
							lateEventCard.setState(0);
						}
						cards.add(lateEventCard);
						break;
					case 16:
						WeatherEvent card2 = WeatherEvent.toEvent(extraInfo, type);
						cards.add(card2);
						aqiCards.add(card2);
						break;
					default:
						Logger.e("Unhandeld card type " + type);
						break;
					}					
				}
			} finally {
				cursor.close();
			}
			// The bucket lists hold the same objects that are in cards, so prioritizeWeatherCards
			// receives each weather card twice: once in the full list and once by category.
			cards = UtilityTools.prioritizeWeatherCards(context, cards,	aqiCards,
					weatherChangeCards, normalWeatherCards);
			// The next redraw is whichever comes first: a card expiring or a countdown value
			// changing.
			countDownFrequency = Math.min(nearestCardLifeCycleEnd, nextTimelineValueChangeTick);
			if (hasEarlyEventCard) {
			    // An early-event card also forces a redraw at the next local midnight.
			    // withMillisOfDay(0).plusDays(1) turns any time today into 00:00 tomorrow.
			    countDownFrequency = Math.min(countDownFrequency, DateTime.now().withMillisOfDay(0).plusDays(1).getMillis());
			}
		}
		return cards;
	}
	
	/**
	 * Get the widget state.
	 */
	private static WIDGET_RENDERING_POLICY getWidgetState(Context context) {
		// This query has no delete-record clause and is capped by the count clause appended to the
		// sort order. It only tests whether at least one row exists.
		final WIDGET_RENDERING_POLICY widgetState;
		if (!isWhatsNextEnabled(context)) {
			widgetState = WIDGET_RENDERING_POLICY.PROMPT_TO_ENABLE;
		} else {
			String selection = "END_TIME" + ">="
					+ java.util.Calendar.getInstance().getTimeInMillis();
			selection += ContentProviderUtils.sevenDaysRestrict(context);
			String sortOrder = "TIME" + " ASC"
					+ ContentProviderUtils.getEventRestricByCount(5);
			Cursor cursor = context
					.getContentResolver()
					.query(Uri.withAppendedPath(
							WhatsNextContentProvider.CONTENT_URI,
							"juice"),
							new String[] { "TYPE" },
							selection, null, sortOrder);
			boolean hasContentToDisplay = false;
			if (cursor != null) {
				try {
					if (cursor.moveToNext()) {
						hasContentToDisplay = true;
					}
				} finally {
					cursor.close();
				}
			}
			if (hasContentToDisplay) {
				widgetState = WIDGET_RENDERING_POLICY.CARD_LIST;
			} else {
				widgetState = WIDGET_RENDERING_POLICY.NO_CONTENT_TO_DISPLAY;
			}
		}
		return widgetState;
	}
	
	/**
	 * Return true if WhatsNextEnabled
	 */
	private static boolean isWhatsNextEnabled(Context context) {
		return PkgApplication.isEnable(context);
	}
	
	/**
	 * cursor data and return a nestview to main view
	 * @param index-cardList's index
	 */
	private static RemoteViews buildNestLayout(final List<EventInfo> cardList,
			Context context,int index){
		
		// Builds one card row and updates the shared height total for the row, its optional
		// date/icon and the timeline to the next card. It also sets flag_check_cutoff_card. The
		// index selects both this card and its neighbours, so cardList must stay in display order.
		final EventInfo currentCard = cardList.get(index);
		long time = currentCard.getStartTime();		
		String title = currentCard.getEventTitle();	
		if (title == null) {
			title = ""; 
		}
		
		String intNumber = "-1";
		String timeUnit = "";
		
		// get event left time
		long diff = time - (Calendar.getInstance().getTimeInMillis());
		Resources mResource = context.getResources();		
		// The returned text is read as "<number> <unit>", where the unit is either a plurals
		// resource id or literal text. An id of -1 means no unit.
		String timeLeft = TimeFormatUtil.formatRemainingTime(diff / 1000, time);
		
		try{
			intNumber = timeLeft.split(" ")[0];
			}catch(NumberFormatException e){};

		try{
			// For "5 <id>", the plural is chosen with a quantity of ceil(5.0) = 5. If the second
			// token is not an integer, it is used as literal unit text. If there is no second
			// token, the general catch leaves the unit empty.
			int timeResId = Integer.parseInt(timeLeft.split(" ")[1]);
			if (timeResId != -1) {
				timeUnit = mResource.getQuantityString(timeResId,
						(int) Math.ceil(Double.parseDouble(intNumber)));
			}
		}catch(NumberFormatException e){
			timeUnit = timeLeft.split(" ")[1];
		}catch(Exception e){};
		
		RemoteViews rv = new RemoteViews(context.getPackageName(),
				R.layout.whatsnext_lockscreen_widget_entry);
		rv.setTextViewText(R.id.whatsnext_title_text,title.isEmpty() ? context.getString(R.string.no_title)
				: title);
		rv.setViewVisibility(R.id.whatsnext_title_text, View.VISIBLE);
		
		// A leading "-1" shows "now". Less than a day ahead shows number plus unit, exactly one
		// day shows "tomorrow", and anything later shows an abbreviated date in upper case using
		// US casing rules.
		if (intNumber.equals("-1")) {
			rv.setTextViewText(R.id.whatsnext_date_text,
					context.getString(R.string.now));
		} else if (TimeFormatUtil.checkDaysBetweenNow(time) < 1) {
			rv.setTextViewText(R.id.whatsnext_date_text, intNumber
					+ timeUnit);
		} else if (TimeFormatUtil.checkDaysBetweenNow(time) == 1) {
			rv.setTextViewText(R.id.whatsnext_date_text,
					context.getString(R.string.tomorrow));
		} else {
			String dateText = DateUtils.formatDateTime(context, time,
					DateUtils.FORMAT_ABBREV_MONTH);
			rv.setTextViewText(R.id.whatsnext_date_text,
					dateText.toUpperCase(Locale.US));
		}

		// Only types 3, 6 and 7 set an icon or change the title here. Other types, including the
		// other calendar types from getCardList, are logged and keep the layout's defaults.
		switch (currentCard.getType()) {
		case 3:
			if (currentCard instanceof CalendarEvent){
				CalendarEvent calendarEvent = (CalendarEvent) currentCard;
				switch (calendarEvent.getState()){
				case 2:
				    rv.setImageViewResource(R.id.whatsnext_context_icon,
				            R.drawable.card_icon_normal);
					break;
				case 4:
					rv.setImageViewResource(R.id.whatsnext_context_icon,
							R.drawable.card_icon_massage);
					break;
				case 5:
					rv.setTextViewText(R.id.whatsnext_title_text,
							context.getString(R.string.canceled_note) + "\n" + title);
					rv.setImageViewResource(R.id.whatsnext_context_icon,
							R.drawable.card_icon_normal);
					break;
				case 6:
				case 12:
					String note = String.format(context.getString(R.string.with_birthday_note), title);
					rv.setTextViewText(R.id.whatsnext_title_text,note);
					rv.setImageViewResource(R.id.whatsnext_context_icon,
							R.drawable.card_icon_celebrate);
					break;
				case 7:
					String baby = String.format(context.getString(R.string.baby_born_note), title);
					rv.setTextViewText(R.id.whatsnext_title_text,baby);
					rv.setImageViewResource(R.id.whatsnext_context_icon,
							R.drawable.card_icon_baby_born);
					break;
				default:
					rv.setImageViewResource(R.id.whatsnext_context_icon,
							R.drawable.card_icon_meeting);
					break;
				}
			}else{
				Logger.e("Convert to calendar event error");
			}
			break;
		case 6:
			rv.setImageViewResource(R.id.whatsnext_context_icon,
					R.drawable.card_icon_normal);
			// An abnormal weather card appends its hint and temperature to the title; a normal one
			// appends its city and temperature.
			if (currentCard instanceof WeatherEvent) {
				WeatherEvent weatherEvent = (WeatherEvent) currentCard;
                    if (weatherEvent.isAbnormalWeather()) {
                        title = title + " " + weatherEvent.getHint() + " "
                            + weatherEvent.getTemperature();
                    } else {
                        title = title + " " + weatherEvent.getCity() + " "
                            + weatherEvent.getTemperature();
                    }
				rv.setTextViewText(R.id.whatsnext_title_text, title);
			} else {
				Logger.e("Convert to weathere event error");
			}
			break;
		case 7:
			rv.setImageViewResource(R.id.whatsnext_context_icon,
					R.drawable.card_icon_normal);
			if (currentCard instanceof WeatherEvent) {
				WeatherEvent weatherEvent = (WeatherEvent) currentCard;
				title = title + " " + weatherEvent.getCity() + " "
						+ weatherEvent.getTemperature();
				rv.setTextViewText(R.id.whatsnext_title_text, title);
			} else {
				Logger.e("Convert to weathere event error");
			}
			break;
		default:
			Logger.e("A unknown card type:" + currentCard.getType());
			break;
		}
		
		// The first card is compared against the current time, and later cards against the start
		// of the card before them.
		long previous_time;
		if(index -1 >= 0){
			previous_time = cardList.get(index -1).getStartTime();
		}else{
			previous_time = Calendar.getInstance().getTimeInMillis();
		}
		
		// When the two times count as duplicates, the date and icon are hidden and the icon height
		// is taken back out of the total, so the budget matches what is drawn.
		boolean isDuplicateTime = TimeFormatUtil.checkDuplicateTime(context, time, previous_time);
		if (isDuplicateTime){
			rv.setViewVisibility(R.id.whatsnext_date_text, View.GONE);
			rv.setViewVisibility(R.id.whatsnext_context_icon, View.GONE);
			totalTimeLineLength -= Math.ceil(context.getResources().getDimension(R.dimen.lockscreen_date_icon_height));
		}else{
			rv.setViewVisibility(R.id.whatsnext_date_text, View.VISIBLE);
			rv.setViewVisibility(R.id.whatsnext_context_icon, View.VISIBLE);
		}
		
		//calculate height by nest item
		totalTimeLineLength += Math.ceil(context.getResources().getDimension(R.dimen.lockscreen_nest_item_height));

		//checking the current total length whether larger than lockscreen length, if larger then break and disable timeline
		flag_check_cutoff_card = checkLockScreenHeight(context);
		
		// The last card gets no trailing timeline. The others get a timeline to the next card, and
		// its length is added after the cutoff check, so it counts toward the next row's check.
		if (index == cardList.size() - 1) {
			rv.setViewVisibility(R.id.Card_Timeline, View.GONE);
		} else {
			rv.setViewVisibility(R.id.Card_Timeline, View.VISIBLE);
			if (index + 1 < cardList.size()) {
				// A card shown as "now" measures its gap to the next card from the current time
				// instead of from its own start time.
				if(intNumber.equals("-1")){
					long nowTime = java.util.Calendar.getInstance().getTimeInMillis();
					rv = decideTimeLineLength(
							cardList.get(index + 1), nowTime,
							context, rv);
					totalTimeLineLength += getTimeLineLength(
							cardList.get(index + 1), nowTime, context);
				}else{
					rv = decideTimeLineLength(
							cardList.get(index + 1), time,
							context, rv);
					totalTimeLineLength += getTimeLineLength(
							cardList.get(index + 1), time, context);
				}
					
			} else {
				Logger.w("can't get next event's info by cursor.");
			}
		}		
		return rv;
	}
	
	/**
	 * Runs only while the lock screen is enabled. Throttled calls schedule a retry instead of
	 * building views, and accepted calls pass the ids to UpdateService, so the layout is built on
	 * the service's worker thread.
	 */
	@Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
		if(UtilityTools.isLockScreenEnabled(context)){						
			Calendar c = Calendar.getInstance();
			long now = System.currentTimeMillis();			
			// previousUpdate is written only here, so the throttle below measures time since the
			// last update that followed an options change. Reading it back is only used for the
			// log line.
			if(addFlag){
				//first update... pass				
				Logger.i("Lockscreen first time update .... pass");
				addFlag = false;	
				context.getSharedPreferences("lockscreenPreference", Context.MODE_MULTI_PROCESS).edit().putLong("previousUpdate", now).commit();	
				long previousUpdate = context.getSharedPreferences("lockscreenPreference", Context.MODE_MULTI_PROCESS).getLong("previousUpdate", 0);
				c.setTimeInMillis(previousUpdate);
				Logger.i("set previous update time to " + c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE) + ":" + c.get(Calendar.SECOND));
			}else{
				//check update traffic
				long previousUpdate = context.getSharedPreferences("lockscreenPreference", Context.MODE_MULTI_PROCESS).getLong("previousUpdate", 0);
				// For example, with previousUpdate at 100 000 and now at 103 000, the gap of 3 000
				// is within 5 000. An alarm is armed for 108 000 and this update is dropped.
				if(now - previousUpdate <= 5000l){
					c.setTimeInMillis(now + 5000l);
					Logger.i("Lockscreen update traffic busy, wait until " + c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE) + ":" + c.get(Calendar.SECOND));
					countDown(context,now + 5000l);
					return;
				}
			}
			super.onUpdate(context, appWidgetManager, appWidgetIds);
			Intent updateService = new Intent(context, UpdateService.class);
			updateService.putExtra("APP_WIDGET_IDS",
					appWidgetIds);
			updateService.putExtra("KEY_FUNCTION",
					0);
			context.startService(updateService);
		}									
	}
	
	/**
	 * Arms one repeating RTC alarm that first fires at wakeupWhen and then every 60 seconds. RTC
	 * alarms do not wake the device. AlarmManager replaces any alarm that uses the same
	 * PendingIntent, so repeated calls move the schedule instead of stacking alarms.
	 */
	private static void countDown(final Context context, long wakeupWhen) {	    
	    AlarmManager m = (AlarmManager) context
	            .getSystemService(Context.ALARM_SERVICE);
	    if(wakeupWhen < System.currentTimeMillis()){
	        Logger.w(LockScreenWidgetProvider.class, "Attempt to set an alarm in the past");
	    }else{	    
	        m.setRepeating(AlarmManager.RTC, wakeupWhen, 60_000, RemoteCardDeckFactory.getServicePendingIntent(context));
	    }	            
    }
	
	/**
	 * The screen-on check means that an options change while the screen is off only raises addFlag
	 * and builds nothing.
	 */
	@Override
    public void onAppWidgetOptionsChanged(Context context,
            AppWidgetManager appWidgetManager, int appWidgetId,
            Bundle newOptions) {
	    Logger.i("Lockscreen be added, set flag up");
	    addFlag = true;
	    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);  
        if(pm.isScreenOn()) {  
        		Intent updateService = new Intent(context, UpdateService.class);
        		updateService.putExtra("APP_WIDGET_ID",
        				appWidgetId);
        		updateService.putExtra("KEY_FUNCTION",
        				1);
        		context.startService(updateService);
        }              
    }
	
	@Override
	public void onDisabled(Context context) {
		Logger.d("LockScreenWidgetProvider.onDisabled()");
		// Cancels the alarm, which stops background update
		AlarmManager m = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		m.cancel(RemoteCardDeckFactory.getServicePendingIntent(context));
	}
	
	/**
	 * IntentService runs each request on one worker thread, one at a time. That keeps the static
	 * height fields and countDownFrequency from being changed by two builds at once within this
	 * service.
	 */
	public static class UpdateService extends IntentService {

		public UpdateService() {
			super("LockScreenUpdateService");
		}

		@Override
		protected void onHandleIntent(Intent intent) {
			if (intent != null) {
				AppWidgetManager appWidgetManager = AppWidgetManager
						.getInstance(UpdateService.this);								
				// Function 0 comes from onUpdate with an id array and re-arms the alarm
				// afterwards. Function 1 comes from onAppWidgetOptionsChanged with a single id and
				// leaves the alarm unchanged.
				switch (intent.getIntExtra(
						"KEY_FUNCTION", -1)) {
				case 0:
					int[] appWidgetIds = intent
							.getIntArrayExtra("APP_WIDGET_IDS");
					if(appWidgetIds != null){
						Logger.d("LockScreenWidgetProvider.onUpdate(Context context, AppWidgetManager appWidgetManager, "
								+ appWidgetIds + ")");
						try {
							// Only the highest id of each category is refreshed, so at most two
							// widgets are updated per request.
							List<Integer> realIds = getMaximunByCategory(appWidgetManager, appWidgetIds);
							for (int realAppWidgetId : realIds) {
								Bundle optionBundle = getAppWidgetOptions(appWidgetManager, realAppWidgetId);
								int widgetType = -1;
								if (optionBundle != null) {
									widgetType = optionBundle.getInt("appWidgetCategory", -1);
								}

								RemoteViews lockUpdateViews;

								if (widgetType == 3) {
									lockUpdateViews = LockScreenWidgetProvider.buildTransCoverLayout(this);
								} else {
									initialLayoutHeightAndTotalTimeLine(appWidgetManager, optionBundle);
									// A missing or non-positive maximum height skips only this
									// widget. The others are still updated, and the alarm is still
									// armed.
									if (lockscreen_max_height == Integer.MAX_VALUE) {
										//getAppWidgetOptions fail, break function
										Logger.w("widget options error, skip update");
										continue;
									}
									lockUpdateViews = LockScreenWidgetProvider.buildLayout(this,
											realAppWidgetId,
											getWidgetState(this));
								}

								UtilityTools.safelyUpdateAppWidget(appWidgetManager, realAppWidgetId, lockUpdateViews);
							}
						} catch (SystemServerDeadException e) {
							Logger.e(this, "System server is dead! Abandoning update");
							// This break leaves the whole switch, so the countDown call below is
							// skipped and no new alarm is set.
							break;
						}
						// countDownFrequency holds the time left by the last getCardList run.
						// Cover layouts and the enable prompt do not call getCardList, so for them
						// it keeps its earlier value.
						countDown(UpdateService.this, countDownFrequency);
					}
					break;
				case 1:
					int appWidgetId = intent
							.getIntExtra("APP_WIDGET_ID",
									-1);

					Logger.d("LockScreenWidgetProvider.onAppWidgetOptionsChanged(Context context, "
							+ "AppWidgetManager appWidgetManager, "
							+ appWidgetId
							+ ", Bundle newOptions)");

					Bundle optionBundle;
					try {
						optionBundle = getAppWidgetOptions(appWidgetManager, appWidgetId);
					} catch (SystemServerDeadException e) {
						Logger.e(this, "System server is dead! Abandoning update");
						break;
					}
					
					int widgetType = -1;
					if (optionBundle != null) {
						widgetType = optionBundle.getInt("appWidgetCategory", -1);
					}

					RemoteViews lockUpdateViews;

					if (widgetType == 3) {
						lockUpdateViews = LockScreenWidgetProvider.buildTransCoverLayout(this);
					} else {
						initialLayoutHeightAndTotalTimeLine(appWidgetManager, optionBundle);
						Logger.w(">>>>>1=" + lockscreen_max_height + " >>>>>2=" + lockscreen_max_width);
						if (lockscreen_max_height == Integer.MAX_VALUE) {
							//getAppWidgetOptions fail, break function
							Logger.w("widget options error, skip update");
							break;
						}
						lockUpdateViews = LockScreenWidgetProvider.buildLayout(this, appWidgetId,
								getWidgetState(this));
					}										

					UtilityTools.safelyUpdateAppWidget(appWidgetManager, appWidgetId, lockUpdateViews);
					break;
				default:
					break;
				}
			}
		}

		// Any runtime exception from the widget manager is treated as a dead system server.
		private Bundle getAppWidgetOptions(AppWidgetManager appWidgetManager,
				int widgetId) throws SystemServerDeadException {
			try {
				return appWidgetManager.getAppWidgetOptions(widgetId);
			} catch (RuntimeException re) {
				throw new SystemServerDeadException(re);
			}
		}
		
		/**
		 * Must run before buildLayout because it clears the running total and the cutoff flag. A
		 * Bundle without the height key yields 0, which is treated like a failed read.
		 */
		private void initialLayoutHeightAndTotalTimeLine(AppWidgetManager appWidgetManager, Bundle optionBundle){
			totalTimeLineLength = 0;
			flag_check_cutoff_card = false;
			
			if (optionBundle != null) {
				lockscreen_max_height = (int) optionBundle
						.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
				lockscreen_max_width = (int) optionBundle
						.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
				
				// Integer.MAX_VALUE marks the options as unusable for the callers. Otherwise the
				// ceiled padding is subtracted, so a height of 300 with a padding of 24.5 leaves
				// 275.
				if (lockscreen_max_height <= 0) {
					// set to maximum, sometimes may get 0 by incorrect condition, then skip these cases.
					lockscreen_max_height = Integer.MAX_VALUE;
				} else {
					//minus header height
				    lockscreen_max_height -= Math
							.ceil(getResources()
									.getDimension(
											R.dimen.lockscreen_minimum_padding_top_bottom));
				}
			} else {
				// set to maximum
				lockscreen_max_height = Integer.MAX_VALUE;
				lockscreen_max_width = Integer.MAX_VALUE;					
			}
		}
		
		/*
		 * return the largest widget id of each category,
		 * transcover widget first, and keyguard second
		 */
		private List<Integer> getMaximunByCategory(AppWidgetManager appWidgetManager, int[] appWidgetIds) throws SystemServerDeadException{
			// Ids whose options Bundle is null are dropped. For ids [7, 3, 9] where only 3 is
			// category 3, the lists become [3] and [7, 9], and the result is [3, 9]: the cover id
			// comes first.
			List<Integer> transcover = new ArrayList<Integer>();
			List<Integer> kg = new ArrayList<Integer>();
			List<Integer> ret = new ArrayList<Integer>();
			for (int id : appWidgetIds){
				Bundle optionBundle = getAppWidgetOptions(appWidgetManager, id);
				
				if (optionBundle != null) {
					if(optionBundle.getInt("appWidgetCategory", -1) == 3){
						transcover.add(id);
					}else{
						kg.add(id);
					}
				}
			}
			
			if(transcover.size() > 0){
				Collections.sort(transcover);
				ret.add(transcover.get(transcover.size() - 1));
			}
			if(kg.size() > 0){
				Collections.sort(kg);
				ret.add(kg.get(kg.size() - 1));
			}				
			return ret;
		}
		
	}
	
	/**
	 * choose time line picture by time length
	 */
	protected static RemoteViews decideTimeLineLength(EventInfo event,
			long time, Context context, RemoteViews rv) {
		long product;
		RemoteViews nestedView_event = new RemoteViews(context.getPackageName(),
				R.layout.lockscreen_navigation_timeline_v);

		// If the start time cannot be read, the plain timeline is attached.
		try {
			product = event.getStartTime() - time;
		} catch (Exception e) {
			rv.addView(R.id.Card_Timeline, nestedView_event);
			return rv;
		}

		// Codes 2–7 choose the six graded timeline layouts. Code 1 and any other value use the
		// plain one. getTimeLineLength must map the same codes to matching heights, or the height
		// budget drifts from what is drawn.
		int timeLineProduct = TimeFormatUtil.checkDurationBetweenEvents(product);

		switch (timeLineProduct) {
		case 2:
			nestedView_event = new RemoteViews(context.getPackageName(),
					R.layout.lockscreen_navigation_timeline_vt1);
			break;
		case 3:
			nestedView_event = new RemoteViews(context.getPackageName(),
					R.layout.lockscreen_navigation_timeline_vt2);
			break;
		case 4:
			nestedView_event = new RemoteViews(context.getPackageName(),
					R.layout.lockscreen_navigation_timeline_vt3);
			break;
		case 5:
			nestedView_event = new RemoteViews(context.getPackageName(),
					R.layout.lockscreen_navigation_timeline_vt4);
			break;
		case 6:
			nestedView_event = new RemoteViews(context.getPackageName(),
					R.layout.lockscreen_navigation_timeline_vt5);
			break;
		case 7:
			nestedView_event = new RemoteViews(context.getPackageName(),
					R.layout.lockscreen_navigation_timeline_vt6);
			break;
		default:
			nestedView_event = new RemoteViews(context.getPackageName(),
					R.layout.lockscreen_navigation_timeline_v);
			break;
		}
		rv.addView(R.id.Card_Timeline, nestedView_event);
		return rv;
	}
	
	/**
	 * checking the current total length whether larger than lockscreen length,
	 * if larger then break and disable timeline
	 * @return true for lockscreen full, stop add new cards
	 */
	protected static boolean checkLockScreenHeight(Context context) {
		// Returns true once the accumulated height equals or exceeds the budget. With a budget of
		// Integer.MAX_VALUE it can never return true.
		boolean flag;

		if (lockscreen_max_height <= totalTimeLineLength) {
			flag = true;
		} else {
			flag = false;			
		}

		return flag;
	}
	
	/**
	 * return time line length in pixels
	 */
	protected static int getTimeLineLength(EventInfo event,long time,Context context) {
			
		// If getStartTime throws, nextTime stays at now, and the gap is measured from now to time.
		long nextTime = Calendar.getInstance().getTimeInMillis();
		try{
			nextTime = event.getStartTime();
			}catch (Exception e) {}
		int timeLineProduct = TimeFormatUtil.checkDurationBetweenEvents(nextTime - time);
		int timeLineLength = 0;
		
		// Codes outside 1–7 add no height.
		switch (timeLineProduct) {
		case 1:
			timeLineLength = (int) context
					.getResources()
					.getDimension(
							R.dimen.lockscreen_navigation_d);
			break;
		case 2:
			timeLineLength = (int) context
					.getResources()
					.getDimension(
							R.dimen.lockscreen_navigation_d1);
			break;
		case 3:
			timeLineLength = (int) context
					.getResources()
					.getDimension(
							R.dimen.lockscreen_navigation_d2);
			break;
		case 4:
			timeLineLength = (int) context
					.getResources()
					.getDimension(
							R.dimen.lockscreen_navigation_d3);
			break;
		case 5:
			timeLineLength = (int) context
					.getResources()
					.getDimension(
							R.dimen.lockscreen_navigation_d4);
			break;
		case 6:
			timeLineLength = (int) context
					.getResources()
					.getDimension(
							R.dimen.lockscreen_navigation_d5);
			break;
		case 7:
			timeLineLength = (int) context
					.getResources()
					.getDimension(
							R.dimen.lockscreen_navigation_d6);
			break;
		}			
		return timeLineLength;
	}
	
	private static class SystemServerDeadException extends Exception {
		private SystemServerDeadException(RuntimeException throwable) {
			super(throwable);
		}
	}
	
	/*
	 * Transcover part
	 */
	private static RemoteViews buildTransCoverLayout(Context context) {
		// Always returns a layout: the newest matching "coffee" row rendered as a card, or the
		// placeholder layout when there is no content, no row, an unmapped state or a rendering
		// failure.
		RemoteViews ret = null;
		if (hasTranscoverContent(context)) {
			Uri content = Uri.withAppendedPath(
					WhatsNextContentProvider.CONTENT_URI,
					"coffee");

			String selection = UtilityTools.buildNotificationSelection(context);
			// Sorting by _ID in descending order makes the first row the most recently inserted
			// one.
			String sortOrder = "_ID" + " DESC" + ContentProviderUtils.totalEventRestrict;
			Cursor cursor = context.getContentResolver().query(
					content,
					null,
					selection,
					null,
					sortOrder);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						String eventInfo = cursor.getString(cursor
								.getColumnIndex("EXTRA_INFO"));
						String actionType = null;
						EventInfo eventContent = null;
						int type = cursor.getInt(cursor
								.getColumnIndex("TYPE"));
						// Types 0 and 16 are rendered as weather. Every other type is parsed as a
						// calendar event and mapped by state to an action string. States with no
						// case leave the action null, which leads to the placeholder.
						switch (type) {
						case 0:
						case 16:
							eventContent = WeatherEvent.toEvent(eventInfo);
							actionType = "com.teltario.sitd.pkg.WEATHER";
							break;
						default:
							CalendarEvent calendarEvent = CalendarEvent.toEvent(
									eventInfo, context);
							int calendarEventState = calendarEvent.getState();
							switch (calendarEventState) {
							case 0:
								actionType = "com.teltario.pkgtest.NEW_EVENT_TODAY";
								break;
							case 2:
								actionType = "com.teltario.pkgtest.EVENT_MODIFIED";
								break;
							case 3:
								actionType = "com.teltario.pkgtest.DELETED_EVENT_TODAY";
								break;
							case 4:
								actionType = "com.teltario.sitd.pkg.EVENT_LOCATION_MISMATCHED";
								break;
							case 5:
								actionType = "com.teltario.pkgtest.DELETED_EVENT_TODAY";
								break;
							case 6:
							case 7:
								actionType = "com.teltario.sitd.pkg.CELEBRATION";
								break;
							case 8:
								actionType = "com.teltario.pkgtest.EVENT_ABNORMAL";
								break;
							}
							eventContent = calendarEvent;
							break;
						}
						if (eventContent != null && actionType != null) {
							ret = buildTransCoverLayout(context,
									eventContent, actionType);
						}
					}
				} finally {
					cursor.close();
				}
			}
		}
		if (ret == null) {
			ret = new RemoteViews(context.getPackageName(),
					R.layout.transcover_first_card_holder);
		}
		return ret;
	}
	
	/**
	 * The "milk" row holds an integer flag in EXTRA_INFO. Any non-zero value means there is
	 * content. No row, or a null cursor, means there is none.
	 */
	private static boolean hasTranscoverContent(Context context) {
        boolean bHasContent = false;
        Uri uri = Uri.withAppendedPath(
                WhatsNextContentProvider.CONTENT_URI,
                "milk");
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int result = cursor.getInt(cursor
                            .getColumnIndex("EXTRA_INFO"));
                    if (result == 0) {
                        bHasContent = false;
                    } else {
                        bHasContent = true;
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return bHasContent;
    }
	
	/**
	 * Joins the hint and the suffix with a space and styles only the suffix. For "abc" and "de",
	 * the text is "abc de" and the span covers indices 4 to 6. A null or empty suffix gives the
	 * plain hint with no trailing space.
	 */
	private static Spannable buildStyledText(Context context, String hint,
			String state) {
		final Spannable ret;
		if (state != null && state.length() > 0) {
			ret = new SpannableString(hint + " " + state);
			// the suffix starts after the separating space
			int start = hint.length() + 1;
			int end = hint.length() + 1 + state.length();
			ret.setSpan(new TextAppearanceSpan(context,
					R.style.text_appearance_for_detail_card_content_suffix),
					start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			ret = new SpannableString(hint);
		}
		return ret;
	}
	
	/**
	 * The action string chooses the changed-event, weather or celebration layout, and the event is
	 * cast to the matching type. Any exception, including a failed cast, returns null, and the
	 * caller then falls back to the placeholder.
	 */
	private static RemoteViews buildTransCoverLayout(Context context, EventInfo remoteViewObject, String actionType) {
		RemoteViews detailRV = null;
		try {
			if (actionType.equals("com.teltario.pkgtest.EVENT_MODIFIED")
					|| actionType.equals("com.teltario.sitd.pkg.EVENT_LOCATION_MISMATCHED")
					|| actionType.equals("com.teltario.pkgtest.EVENT_ABNORMAL")
					|| actionType.equals("com.teltario.pkgtest.DELETED_EVENT_TODAY")) {

				detailRV = new RemoteViews(context.getPackageName(),
						R.layout.transcover_calendar_event_changed_card);
				String timeHint = null;
				Spannable hint = null;
				CalendarEvent calendarEvent = (CalendarEvent) remoteViewObject;
				long eventStartTime = 0;

				if (actionType.equals("com.teltario.sitd.pkg.EVENT_LOCATION_MISMATCHED")) {
					eventStartTime = calendarEvent.getStartTime();
					timeHint = context.getString(R.string.now);
					String locationRemindHint = context.getString(R.string.start_soon_location_check);
					hint = buildStyledText(context, locationRemindHint, null);
				} else if (actionType.equals("com.teltario.pkgtest.DELETED_EVENT_TODAY")) {
					// Deleted events use getEventStartTime rather than getStartTime. A hint is
					// built only for state 5; otherwise the hint text is set to null.
					eventStartTime = calendarEvent.getEventStartTime();
					int state = calendarEvent.getState();
					if (state == 5) {
						String canceldHint = context.getString(R.string.canceled_message);
						String tapHint = context.getString(R.string.canceled_note);
						hint = buildStyledText(context, canceldHint, tapHint);
					}
				} else {
					eventStartTime = calendarEvent.getStartTime();
					int state = calendarEvent.getState();
					switch (state) {
					case 2:
						UtilityTools.EventUpdatedText uText = UtilityTools
								.getEventUpdatedText(context, calendarEvent, eventStartTime);
						// When no update text is available, the freshly inflated layout is
						// returned with none of its texts set.
						if (uText == null) {
							return detailRV;
						}
						hint = buildStyledText(context, uText.hint,
								uText.updatedState);
						break;
					case 5:
						String canceldHint = context.getString(R.string.canceled_message);
						String tapHint = context.getString(R.string.canceled_note);
						hint = buildStyledText(context, canceldHint, tapHint);
						break;
					case 8:
						timeHint = context.getString(R.string.now);
						String abnormalHint = context.getString(R.string.calendar_abnormal_hint_general);
						hint = buildStyledText(context, abnormalHint, "");
						break;
					}
				}

				// Only when no branch chose "now" does the day distance decide it: zero or fewer
				// days shows "now", and more shows "next".
				if (timeHint == null) {
					int period = TimeFormatUtil
							.checkDaysBetweenNow(eventStartTime);

					if (period <= 0L) {
						timeHint = context.getString(R.string.now);
					} else if (period > 0L) {
						timeHint = context.getString(R.string.next);
					}
				}

				String time = calendarEvent.getDateRangeString(context, true,
						false);
				String location = calendarEvent.getLocation();

				// An empty or missing location hides its view and is set to an empty string, so
				// the later text call never receives null.
				if (location != null && location.length() != 0) {
					detailRV.setViewVisibility(
							R.id.transcover_change_header_location, View.VISIBLE);
				} else {
					location = "";
					detailRV.setViewVisibility(
							R.id.transcover_change_header_location,
							View.GONE);
				}

				detailRV.setTextViewText(
						R.id.transcover_change_header_text,
						timeHint);

				String title = calendarEvent.getTitle();
				if (title == null || title.isEmpty()) {
					title = context.getString(R.string.no_title);
				}

				detailRV.setTextViewText(
						R.id.transcover_change_body_title,
						title);
				detailRV.setTextViewText(
						R.id.transcover_change_body_time,
						time);
				detailRV.setTextViewText(
						R.id.transcover_change_header_location,
						location);
				detailRV.setTextViewText(
						R.id.transcover_change_body_hint,
						hint);
				detailRV.setViewVisibility(
						R.id.transcover_change_body_date,
						View.GONE);
			} else if (actionType.equals("com.teltario.sitd.pkg.WEATHER")) {
				detailRV = new RemoteViews(context.getPackageName(),
						R.layout.transcover_weather_card_layout);
				WeatherEvent weatherEvent = (WeatherEvent) remoteViewObject;
				detailRV.setTextViewText(
						R.id.transcover_change_header_text,
						context.getString(R.string.now));
				detailRV.setTextViewText(
						R.id.transcover_weather_city,
						weatherEvent.getCity());
				String temperature = weatherEvent.getTemperature();
				Spannable hint = new SpannableString(temperature);

				// Only the last two characters, the degree sign and letter, get the suffix style.
				// For "23°C" (length 4), the span covers indices 2 to 4. Strings longer than 7
				// characters are styled in full.
				if (temperature.contains("\u00b0F")
						|| temperature.contains("\u00b0C")) {
					int start = temperature.length() - 2;
					if(temperature.length() > 7){
						start = 0;
					}
					
					int end = temperature.length();
					hint.setSpan(new TextAppearanceSpan(context,
							R.style.text_appearance_for_detail_weather_content_suffix), start,
							end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}

				detailRV.setTextViewText(
						R.id.transcover_weather_temperature,
						hint);
				int temperatureImgId = WeatherForecast.getIconDrawable(
						weatherEvent.getIconIndex(),
						WeatherForecast.CardHolderType.TRANSCOVER, 0);
				detailRV.setImageViewResource(
						R.id.transcover_weather_detail_icon,
						temperatureImgId);

				String weatherTitleStr = weatherEvent.getEventTitle();
				detailRV.setTextViewText(
						R.id.transcover_change_body_date,
						weatherTitleStr);

				// Concatenation turns a null hint into the text "null" instead of failing.
				String hintStr = weatherEvent.getHint() + "";
				detailRV.setTextViewText(
						R.id.transcover_change_body_hint,
						hintStr);

			} else if (actionType.equals("com.teltario.sitd.pkg.CELEBRATION")) {
				detailRV = new RemoteViews(context.getPackageName(),
						R.layout.transcover_birthday_card_layout);
				String timeHint = null;

				CalendarEvent calendarEvent = (CalendarEvent) remoteViewObject;
				long eventStartTime = calendarEvent.getStartTime();

				int daysBetweenNow = TimeFormatUtil
						.checkDaysBetweenNow(calendarEvent
								.getEventStartTime());
				// The header is "now" for today or earlier and "next" otherwise. The date line is
				// shown only in the "next" case.
				if (daysBetweenNow <= 0) {
					timeHint = context.getString(R.string.now);
				} else {
					timeHint = context.getString(R.string.next);
				}
				// State 6 selects hint type 12 and every other state selects 13. The icon is set
				// only for states 6 and 7.
				int hintType = 13;
				if (calendarEvent.getState() == 6) {
					hintType = 12;
				} else if (calendarEvent.getState() == 7) {
					hintType = 13;
				}
				String title = CalendarEvent.getCelebrationHint(context,
						hintType, eventStartTime, calendarEvent.getTitle(),
						false);
				String description = CalendarEvent
						.getCelebrationHintContent(context, hintType,
								eventStartTime, calendarEvent.getTitle(), false);
				String time = DateUtils
						.formatDateTime(
								context,
								eventStartTime,
								DateUtils.FORMAT_ABBREV_MONTH
										| DateUtils.FORMAT_SHOW_DATE);

				detailRV.setTextViewText(
						R.id.transcover_change_header_text,
						timeHint);
				detailRV.setTextViewText(
						R.id.transcover_change_body_title,
						title);
				detailRV.setTextViewText(
						R.id.transcover_change_body_date,
						time);
				detailRV.setTextViewText(
						R.id.transcover_change_body_hint,
						description);

				if (timeHint.equals(context.getString(R.string.now))) {
					detailRV.setViewVisibility(
							R.id.transcover_change_body_date,
							View.GONE);
				} else {
					detailRV.setViewVisibility(
							R.id.transcover_change_body_date,
							View.VISIBLE);
				}
				
				if(calendarEvent.getState() == 6){
				    detailRV.setImageViewResource(
				            R.id.transcover_change_body_celebration_icon,
				            R.drawable.card_icon_birthday);
				}else if(calendarEvent.getState() == 7){
				    detailRV.setImageViewResource(
				            R.id.transcover_change_body_celebration_icon,
				            R.drawable.card_icon_baby);
				}
			}
		} catch (Exception e) {
			Logger.w("cant not parse event data");
			detailRV = null;
		}
		return detailRV;
	}

}
